/*
 * Chainable Lombok data holder for a saved filter's name and filter text.
 */
package com.branovia.core.filters.entities;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SavedFilterDto {
    private String name;
    private String filter;
}
