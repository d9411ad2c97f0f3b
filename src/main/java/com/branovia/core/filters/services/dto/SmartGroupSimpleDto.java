/*
 * Carries a smart group's name and filter string; Lombok generates its constructor and accessors.
 */
package com.branovia.core.filters.services.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class SmartGroupSimpleDto {
    private String smartGroupName;
    private String smartGroupFilter;
}
