package com.branovia.core.endpoints.utils;

import com.branovia.core.endpoints.entities.BranoviaStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;

/**
 * Collapses four separate state values of an endpoint server into the single BranoviaStatus enum
 * value.
 */
public interface BranoviaStatusConverter {

    /**
     * Converts the given server status, vLink status, vLink state and power state
     * to the corresponding BranoviaStatus.
     */
    BranoviaStatus convert(EndpointServerStatus endpointServerStatus,
                          VLinkStatus vLinkStatus, VLinkState vLinkState,
                          EndpointServerPowerState powerState);

}
