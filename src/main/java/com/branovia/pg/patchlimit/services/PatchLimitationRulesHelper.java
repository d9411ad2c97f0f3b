/*
 * Maps an endpoint update status between its plain and ignored missing forms and leaves every
 * other status unchanged.
 */
package com.branovia.pg.patchlimit.services;

import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.IGNORED_MISSING;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING;

import com.branovia.patchgovernance.entities.EndpointUpdateStatus;

import org.springframework.stereotype.Component;

@Component
public class PatchLimitationRulesHelper {

    /**
     * MISSING becomes IGNORED_MISSING; IGNORED_MISSING, any other value and null are returned as
     * given.
     */
    public EndpointUpdateStatus getIgnoredCounterpart(EndpointUpdateStatus updateStatus) {
        if (IGNORED_MISSING == updateStatus) return updateStatus;
        return MISSING == updateStatus ? IGNORED_MISSING : updateStatus;
    }

    /**
     * The inverse: IGNORED_MISSING becomes MISSING, and everything else comes back as is.
     */
    public EndpointUpdateStatus getNotIgnoredCounterpart(EndpointUpdateStatus updateStatus) {
        if (MISSING == updateStatus) return updateStatus;
        return IGNORED_MISSING == updateStatus ? MISSING : updateStatus;
    }
}
