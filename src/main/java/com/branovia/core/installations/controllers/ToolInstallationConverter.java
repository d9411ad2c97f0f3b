/*
 * Maps installation entities to the installation DTO, with one overload for virtual and one for
 * native installations. Both copy the id, the agent's name and version, an image URI built from
 * that name and version, and the given tool state converted by ServerToolConverter. The virtual
 * form is tagged MANAGED and adds the package's full name as the service name. The native form is
 * tagged UNMANAGED and instead copies the observed agent properties as parameters.
 */
package com.branovia.core.installations.controllers;

import com.branovia.core.agents.entities.ToolType;
import com.branovia.core.installations.dtos.ObservedAgentPropertyDto;
import com.branovia.core.installations.dtos.ToolInstallationDto;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.EndpointVagent;
import com.branovia.model.ObservedAgentProperty;
import com.branovia.rest.RestUtils;
import com.branovia.tools.overview.entities.ToolState;
import com.branovia.tools.overview.helpers.ServerToolConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolInstallationConverter {

    @Autowired
    private RestUtils restUtils;

    @Autowired
    private ServerToolConverter serverToolConverter;

    /**
     * The tool state is supplied by the caller, which takes it either from a stored state or from
     * a calculated one; no parameters are set on this form.
     */
    public ToolInstallationDto convert(EndpointVagent installation, ToolState state) {
        return new ToolInstallationDto().setId(installation.getId())
                .setManagementToolName(installation.getAgent().getName())
                .setManagementToolVersion(installation.getAgent().getVersion())
                .setManagementServiceName(installation.getAgentPackageFullName())
                .setImageSrc(restUtils.getToolImageUri(installation.getAgent().getName(), installation.getAgent().getVersion()))

                .setState(serverToolConverter.toDto(state))
                .setToolType(ToolType.MANAGED);
    }

    /**
     * No service name is set on this form; its params come from the observed properties, which
     * become an empty list when there are none.
     */
    public ToolInstallationDto convert(EndpointNativeAgent installation, ToolState state) {
        return new ToolInstallationDto().setId(installation.getId())
                .setManagementToolName(installation.getAgent().getName())
                .setManagementToolVersion(installation.getAgent().getVersion())
                .setImageSrc(restUtils.getToolImageUri(installation.getAgent().getName(), installation.getAgent().getVersion()))
                .setState(serverToolConverter.toDto(state))
                .setToolType(ToolType.UNMANAGED)
                .setParams(convert(installation.getObservedProperties()));

    }


    /**
     * A null list gives an immutable empty list; otherwise each property's id, key, value and type
     * are copied into a new DTO, in input order.
     */
    private List<ObservedAgentPropertyDto> convert(List<ObservedAgentProperty> observedProperties) {
        if (observedProperties == null) {
            return Collections.emptyList();
        } else {
            List<ObservedAgentPropertyDto> result = new ArrayList<>(observedProperties.size());
            for (ObservedAgentProperty observedProperty : observedProperties) {
                ObservedAgentPropertyDto dto = new ObservedAgentPropertyDto().setId(observedProperty.getId())
                        .setKey(observedProperty.getKey())
                        .setValue(observedProperty.getValue())
                        .setType(observedProperty.getType());
                result.add(dto);
            }
            return result;
        }
    }
}
