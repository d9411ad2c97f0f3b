package com.branovia.annotations.performance;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Measure annotation can be used to measure performance of specific methods.
 * use just like any other annotation.
 * description: an optional description for the measured method.
 * logLevel: this is the log-level used to write perf data to the logs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Measure {
    /**
     * WARNING is logged through logger.warn by PerformanceAspect.
     */
    enum LogLevel { INFO, DEBUG, TRACE, WARNING, ERROR }

    /**
     * An empty description leaves the "Method description" part out of the log line.
     */
    String description() default "";

    /**
     * DEBUG by default, so timings appear only when debug logging is enabled.
     */
    LogLevel logLevel() default LogLevel.DEBUG;
}
