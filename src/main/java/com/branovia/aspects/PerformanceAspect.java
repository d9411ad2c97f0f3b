/*
 * Spring AOP aspect that times every public method carrying the Measure annotation and logs the
 * elapsed milliseconds at the level the annotation names. The around advice resolves the
 * annotation, runs the method, then builds the message with getMessage and logs it in a finally
 * block, so the timing is recorded even when the method throws.
 */
package com.branovia.aspects;

import com.branovia.annotations.performance.Measure;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Assist in measurement of the running time taken by operations.
 * Please use the generic annotation programmatically in order to decorate the methods to be measured.
 */
@Aspect
@Component
public class PerformanceAspect {
    private final Logger logger;

    public PerformanceAspect() {
        logger = LoggerFactory.getLogger(getClass());
    }

    @Around("execution(public * *(..)) && @annotation(com.branovia.annotations.performance.Measure)")
    public Object logPerformanceByMeasureAnnotation(ProceedingJoinPoint pjp) throws Throwable {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        String methodSignature = signature.toShortString();
        Method method = signature.getMethod();
        // When the signature reports an interface method, the annotation is looked up on the
        // target class's own method with the same name and parameter types. getDeclaredMethod only
        // sees methods declared directly in that class.
        if (method.getDeclaringClass().isInterface())
            method = pjp.getTarget().getClass().getDeclaredMethod(signature.getName(), method.getParameterTypes());
        Measure measureAnnotation = method.getAnnotation(Measure.class);

        String description = measureAnnotation.description();

        long startTime = System.currentTimeMillis();
        Object result;
        try {
            result = pjp.proceed();
        } finally {
            // Measures wall-clock milliseconds, so a call shorter than the clock's granularity
            // logs 0ms.
            long runTime = System.currentTimeMillis() - startTime;
            String message = getMessage(methodSignature, runTime, description);

            switch (measureAnnotation.logLevel()) {
                case INFO:
                    logger.info(message);
                    break;
                case DEBUG:
                    logger.debug(message);
                    break;
                case TRACE:
                    logger.trace(message);
                    break;
                case WARNING:
                    logger.warn(message);
                    break;
                case ERROR:
                    logger.error(message);
                    break;
                default:
                    logger.warn("Unknown logging severity for performance measurement.  " + message);
                    break;
            }
        }

        return result;
    }

    private String getMessage(String method, long runTime, String description) {
        // An empty description adds nothing, so for a 12 ms call the message ends with "execution
        // took 12ms. " and nothing after it.
        return method + " execution took " + runTime + "ms. " +
                ((description.length() == 0) ? "" : "Method description: " + description);
    }

}
