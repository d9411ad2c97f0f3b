package com.branovia.queryengine.annotations;

import com.branovia.queryengine.entities.NullValueStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity field (or getter) as searchable under the given name; on an enum constant it
 * names the value in queries.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface QueryField {
    String name();

    NullValueStrategy nullValueStrategy() default NullValueStrategy.FIELD;
}
