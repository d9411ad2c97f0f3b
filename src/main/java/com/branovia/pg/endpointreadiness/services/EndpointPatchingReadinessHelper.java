/*
 * Declares two readiness checks on an endpoint: one fills a compliance DTO and returns a boolean,
 * the other returns a string verdict on patching.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.entities.PgComputer;

public interface EndpointPatchingReadinessHelper {
    boolean populateRequireAttention(EndpointServer endpointServer, RequireAttentionComplianceDto complianceDto);
    String allowedForPatching(PgComputer endpointById);
}
