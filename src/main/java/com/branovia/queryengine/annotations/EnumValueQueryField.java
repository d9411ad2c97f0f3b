/*
 * Annotation kept at runtime that gives an enum constant the name queries use for it.
 */
package com.branovia.queryengine.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names an enum constant in queries.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EnumValueQueryField {
    String name();
}
