/*
 * Pairs a group operations collector with a sync operations collector so both can be passed around
 * as one value. The fields are final, and Lombok @Data adds getters, equals, hashCode and
 * toString.
 */
package com.branovia.core.groups.services;

import lombok.Data;

@Data
public class ComputerOperationsCollectors {
    private final ComputerGroupOperationsCollector groupOperationsCollector;
    private final ComputerSyncOperationsCollector syncOperationsCollector;

    public ComputerOperationsCollectors(final ComputerGroupOperationsCollector groupOperationsCollector, final ComputerSyncOperationsCollector syncOperationsCollector) {
        this.groupOperationsCollector = groupOperationsCollector;
        this.syncOperationsCollector = syncOperationsCollector;
    }
}
