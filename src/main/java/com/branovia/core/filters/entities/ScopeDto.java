/*
 * Chainable Lombok data holder carrying nothing but a scope name.
 */
package com.branovia.core.filters.entities;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ScopeDto {
    private String name;
}
