/*
 * Converts endpoint tool state entities into endpoint tool DTOs for a Spring context. The endpoint
 * overload copies the scalar fields and delegates the nested state to the enum overload, which
 * maps each entity state to the DTO state of the same name.
 */
package com.branovia.tools.overview.helpers;

import com.branovia.tools.overview.dtos.EndpointToolDto;
import com.branovia.tools.overview.entities.EndpointToolState;
import com.branovia.tools.overview.entities.ToolState;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ServerToolConverter {

    public EndpointToolDto toDto(EndpointToolState endpointToolState) {
        // A null entity yields a null DTO rather than an exception, so callers must handle null.
        if (endpointToolState == null)
            return null;

        // Display name and server name both take the endpoint name. IPs split on bare commas
        // without trimming, so "a, b" gives "a" and " b". The nested state and the endpoint OS
        // must be non-null, or a NullPointerException is thrown.
        return new EndpointToolDto()
                .setId(endpointToolState.getEndpointId())
                .setDisplayName(endpointToolState.getEndpointName())
                .setServerName(endpointToolState.getEndpointName())
                .setServerIps(StringUtils.isBlank(endpointToolState.getEndpointIps()) ? Collections.emptyList() : Arrays.asList(endpointToolState.getEndpointIps().split(",")))
                .setToolState(toDto(endpointToolState.getToolState()))
                .setToolId(endpointToolState.getToolId())
                .setType(endpointToolState.getToolType())
                .setEndpointOs(endpointToolState.getEndpointOs().getName())
                .setInstallationVersion(endpointToolState.getInstallationVersion());
    }

    /**
     * A null state throws NullPointerException at the switch.
     */
    public EndpointToolDto.ToolState toDto(ToolState toolState) {
        switch(toolState) {
            case NO_DATA:
                return EndpointToolDto.ToolState.NO_DATA;
            case OK:
                return EndpointToolDto.ToolState.OK;
            case ERROR:
                return EndpointToolDto.ToolState.ERROR;
            case WARNING:
                return EndpointToolDto.ToolState.WARNING;
            case NOT_RUNNING:
                return EndpointToolDto.ToolState.NOT_RUNNING;
            case MISSING:
                return EndpointToolDto.ToolState.MISSING;
            // An enum constant added without a case here fails at runtime, not compile time.
            default:
                // Reached only by a state with no case above.
                throw new UnsupportedOperationException("Unsupported tool state " + toolState);
        }
    }
}
