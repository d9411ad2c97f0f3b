package com.branovia.pg.endpointreadiness.entities;

/**
 * Status of a single endpoint readiness criterion
 */
public enum ReadinessCriteriaStatus {
    /**
     * Names are stored as strings and matched by EndpointReadiness.readySortable, so renaming a
     * constant affects stored data.
     */
    READY, NOT_READY, UNKNOWN
}
