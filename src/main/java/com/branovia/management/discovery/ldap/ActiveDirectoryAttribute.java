/*
 * Marks an entity field with the directory attribute that fills it and an optional converter class
 * name, readable at runtime.
 */
package com.branovia.management.discovery.ldap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ActiveDirectoryAttribute {
    String value();
    String converter() default "";
}
