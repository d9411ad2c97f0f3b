/*
 * Holds one endpoint's server record with its OS name and discovery source; the activity service
 * takes it when creating patching and failed-patching activities.
 */
package com.branovia.management.patch.workflow.management.api.dtos;

import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class WorkFlowPgComputerState {
    private EndpointServer endpointServer;
    private OsName osName;
    private DiscoverySource discoverySource;



}
