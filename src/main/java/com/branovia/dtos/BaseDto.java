package com.branovia.dtos;

/**
 * Base of the DTOs of this package: the same id and display name as the REST DTOs' base, with
 * setters that return the subclass given as T.
 */
public abstract class BaseDto<T extends BaseDto<T>> extends com.branovia.rest.dtos.BaseDto<T> {
}
