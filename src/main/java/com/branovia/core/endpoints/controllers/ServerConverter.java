/*
 * Converts an EndpointServer entity into the ServerDto sent to clients, copying most fields
 * directly and handing two nested values to private helpers. The power state is translated
 * constant by constant, and the discovery source becomes an id and name pair. The displayed status
 * is computed by BranoviaStatusConverter from four entity fields together. The injected converter
 * is the only field, so no state is kept between calls.
 */
package com.branovia.core.endpoints.controllers;

import com.branovia.core.endpoints.dtos.ServerDto;
import com.branovia.core.endpoints.dtos.ServerPowerState;
import com.branovia.core.endpoints.utils.BranoviaStatusConverter;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.rest.dtos.SimpleDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerConverter {

    /**
     * Set by Spring field injection and read by every toDto call with a non-null entity.
     */
    @Autowired
    private BranoviaStatusConverter branoviaStatusConverter;

    /**
     * A null entity gives null. The name fills both name and displayName.
     */
    public ServerDto toDto(EndpointServer entity) {
        // The DTO source comes from the entity's type. The power state feeds both the power
        // mapping and the status conversion: an OFF server gives powerState OFF and also passes
        // OFF into the status conversion.
        return entity == null ? null :
                new ServerDto()
                .setId(entity.getId())
                .setName(entity.getName())
                .setDisplayName(entity.getName())
                .setHostName(entity.getHostName())
                .setIps(entity.getIps())
                .setOsName(entity.getOsName())
                .setSource(entity.getType())
                .setDiscoverySource(toDiscoverySourceDto(entity.getDiscoverySource()))
                .setPowerState(toServerPowerState(entity.getPowerState()))
                .setOsFamily(entity.getOsFamily())
                .setBranoviaStatus(branoviaStatusConverter.convert(
                        entity.getStatus(), entity.getVlinkStatus(),
                        entity.getVlinkState(), entity.getPowerState()));
    }

    /**
     * Each model constant maps to the DTO constant of the same name, for example SUSPENDED to
     * SUSPENDED.
     */
    private ServerPowerState toServerPowerState(EndpointServerPowerState endpointServerPowerState) {
        ServerPowerState result;
        // A null power state makes the switch throw NullPointerException. Any constant not listed
        // maps to UNKNOWN.
        switch (endpointServerPowerState) {
            case UNKNOWN:
                result = ServerPowerState.UNKNOWN;
                break;
            case ON:
                result = ServerPowerState.ON;
                break;
            case OFF:
                result = ServerPowerState.OFF;
                break;
            case SUSPENDED:
                result = ServerPowerState.SUSPENDED;
                break;
            default:
                result = ServerPowerState.UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * Only the id and name are copied into the SimpleDto.
     */
    private SimpleDto toDiscoverySourceDto(DiscoverySource discoverySource) {
        SimpleDto result = null;
        // A null discovery source yields a null DTO instead of an empty one.
        if (discoverySource != null) {
            result = new SimpleDto()
                    .setId(discoverySource.getId())
                    .setDisplayName(discoverySource.getName());
        }
        return result;
    }
}
