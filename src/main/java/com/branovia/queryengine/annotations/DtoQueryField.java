package com.branovia.queryengine.annotations;

import com.branovia.queryengine.entities.NullValueStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DTO field (or getter) as searchable under its own name, mapped to the given (dotted)
 * field of the entity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface DtoQueryField {
    String jpaFieldName();

    NullValueStrategy nullValueStrategy() default NullValueStrategy.FIELD;
}
