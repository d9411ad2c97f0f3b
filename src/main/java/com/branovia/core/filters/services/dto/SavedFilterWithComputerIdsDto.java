package com.branovia.core.filters.services.dto;

import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A saved filter with the ids of the computers it holds.
 */
@Data
@Accessors(chain = true)
public class SavedFilterWithComputerIdsDto {
    private Long id;
    private String name;
    private String filter;
    private Set<Long> computerIds;
}
