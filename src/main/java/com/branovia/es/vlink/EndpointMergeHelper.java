/*
 * Contract for merging vlink state, either immediately, after a delay in milliseconds, or from one
 * state into another.
 */
package com.branovia.es.vlink;

import com.branovia.es.sm.BaseVlinkState;

public interface EndpointMergeHelper {
    void merge(BaseVlinkState baseVlinkState, String cause);

    void mergeAsync(BaseVlinkState baseVlinkState, String cause, long millis);

    BaseVlinkState merge(BaseVlinkState from, BaseVlinkState to);
}
