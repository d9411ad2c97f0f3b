package com.branovia.rest.dtos;

/**
 * DTO implementation with no extra special fields
 */
public final class SimpleDto extends BaseDto<SimpleDto> {
}
