package com.branovia.reports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so field reflection can see it. Its presence is the whole signal.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CsvSkipReportColumn {
    // no parameters - use @CsvSkipReportColumn as a switch
}
