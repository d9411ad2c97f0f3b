/*
 * Declares no members; the id and display name set by SmartGroupConverter come from BaseDto.
 */
package com.branovia.core.filters.entities;

import com.branovia.rest.dtos.BaseDto;

public class SmartGroupDto extends BaseDto<SmartGroupDto> {
}
