/*
 * Holds a smart group's name and filter text; Lombok generates accessors and constructor.
 */
package com.branovia.core.filters.repositories.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SmartGroupSimpleDto {

    private String smartGroupName;

    private String smartGroupFilter;
}
