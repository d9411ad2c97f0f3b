package com.branovia.core.filters.entities;

import com.branovia.queryengine.entities.JsonQuery;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * This class describes the result of read scope method
 */
@Data
@AllArgsConstructor
public class ScopeBo {
    private JsonQuery jsonQuery;
    /**
     * Null for admins and when no scope grants any visibility.
     */
    private Set<Long> savedFilterIds;
    private boolean allServers;
}
