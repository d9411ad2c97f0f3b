/*
 * Exposes REST endpoints under /discovery-sources/v1/azure-resource to read, create, update and
 * connection-test Azure resource-management discovery sources. The DTO's tenant, subscription,
 * client id and client secret are passed positionally to
 * AzureResourceManagementDiscoverySourceService, and DiscoverySourceConvertor converts entities
 * back. After each successful create or update the controller calls
 * ModelChangeInformer.modelChanged and then publishes a DiscoverySourceChangeEvent holding the
 * saved entity, so the service call must stay first.
 */
package com.branovia.management.discovery.controllers;

import com.branovia.core.localization.services.Messages;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.azure.asm.services.AzureResourceManagementDiscoverySourceService;
import com.branovia.management.discovery.convertors.DiscoverySourceConvertor;
import com.branovia.management.discovery.dtos.AzureResourceDiscoveryServiceDto;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/discovery-sources/v1/azure-resource")
public class AzureResourceDiscoverySourceController {
    @Autowired
    private AzureResourceManagementDiscoverySourceService service;
    @Autowired
    DiscoverySourceService discoverySourceService;
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    @Autowired
    DiscoverySourceConvertor convertor;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Returns the converted entity read by id; a failure from readById propagates to the caller.
     */
    @GetMapping("/{id}")
    public AzureResourceDiscoveryServiceDto getDiscoverySource(@PathVariable Long id) {
        return convertor.azureResourceDiscoveryServiceDto(service.readById(id));
    }

    /**
     * A name that DiscoverySourceService reports as existing stops the request with
     * IllegalArgumentException, using the localized "ds.all.err.name.exists" message, before
     * create runs, so no source or event is produced. Otherwise the response is 201 Created with
     * the new DTO.
     */
    @PostMapping
    public ResponseEntity<AzureResourceDiscoveryServiceDto> createSource(@RequestBody AzureResourceDiscoveryServiceDto dto) {
        if (discoverySourceService.isExistsByName(dto.getName())) {
            throw new IllegalArgumentException(Messages.message("ds.all.err.name.exists", dto.getName()));
        }
        AzureResourceManagementDiscoverySource azureResourceManagementDiscoverySource = service.create(dto.getName(), dto.getTenantId(),
            dto.getSubscriptionId(), dto.getClientId(), dto.getClientSecret());
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(azureResourceManagementDiscoverySource).setType(EventType.ADD));
        return new ResponseEntity<>(convertor.azureResourceDiscoveryServiceDto(azureResourceManagementDiscoverySource), HttpStatus.CREATED);
    }

    /**
     * The name is not part of the update call, so it is neither changed nor checked here. The
     * event uses EventType.CHANGE, and the handler returns no body.
     */
    @PutMapping("/{id}")
    public void updateSource(@RequestBody AzureResourceDiscoveryServiceDto dto, @PathVariable Long id) {
        AzureResourceManagementDiscoverySource azureResourceManagementDiscoverySource = service.update(id, dto.getTenantId(), dto.getSubscriptionId(), dto.getClientId(), dto.getClientSecret());
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(azureResourceManagementDiscoverySource).setType(EventType.CHANGE));
    }

    @PatchMapping("/test-connection")
    public void testConnection(@RequestBody AzureResourceDiscoveryServiceDto dto) {
        // Checks the four credentials from the body without saving them, and sends no model-change
        // signal or event.
        service.testConnection(dto.getTenantId(), dto.getSubscriptionId(), dto.getClientId(), dto.getClientSecret());
    }
}
