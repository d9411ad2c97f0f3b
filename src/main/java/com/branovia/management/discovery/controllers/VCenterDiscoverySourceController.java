/*
 * Exposes REST endpoints under /discovery-sources/v1/vcenter to create, read, update and
 * connection-test vCenter discovery sources. Create, read and update go through
 * OldVCenterDiscoverySourceService, while the connection test goes through the separate
 * VCenterDiscoverySourceService, so changes to either flow must target the right service.
 * DiscoverySourceConvertor converts saved entities, and each create or update is followed by
 * ModelChangeInformer.modelChanged and a DiscoverySourceChangeEvent carrying the entity.
 */
package com.branovia.management.discovery.controllers;

import com.branovia.core.localization.services.Messages;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.discovery.convertors.DiscoverySourceConvertor;
import com.branovia.management.discovery.dtos.VCenterDiscoverySourceDto;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.services.OldVCenterDiscoverySourceService;
import com.branovia.management.discovery.vcenter.services.VCenterDiscoverySourceService;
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
@RequestMapping("/discovery-sources/v1/vcenter")
public class VCenterDiscoverySourceController {
    /**
     * Handles persistence for create, read and update; testConnection does not use it.
     */
    @Autowired
    OldVCenterDiscoverySourceService service;
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    @Autowired
    DiscoverySourceConvertor convertor;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    DiscoverySourceService discoverySourceService;
    /**
     * Used only by testConnection.
     */
    @Autowired
    private VCenterDiscoverySourceService sourceService;

    /**
     * The shared name check runs first, so a duplicate throws IllegalArgumentException with the
     * localized "ds.all.err.name.exists" message, and nothing is created or published. Otherwise
     * the host, user name, password and call rate limit are saved and 201 Created is returned.
     */
    @PostMapping
    public ResponseEntity<VCenterDiscoverySourceDto> createSource(@RequestBody VCenterDiscoverySourceDto dto) {
        if (discoverySourceService.isExistsByName(dto.getName())) {
            throw new IllegalArgumentException(Messages.message("ds.all.err.name.exists", dto.getName()));
        }
        VCenterDiscoverySource vCenterDiscoverySource = service.create(dto.getName(), dto.getHost(), dto.getUserName(), dto.getPassword(), dto.getCallRateLimit());
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(vCenterDiscoverySource).setType(EventType.ADD));
        return new ResponseEntity<>(convertor.vCenterDiscoverySourceDto(vCenterDiscoverySource), HttpStatus.CREATED);
    }

    @GetMapping("/{id}")
    public VCenterDiscoverySourceDto getSource(@PathVariable Long id) {
        return convertor.vCenterDiscoverySourceDto(service.readById(id));
    }

    /**
     * The name is not passed, so it is neither changed nor re-checked. The event type is CHANGE,
     * and no body is returned.
     */
    @PutMapping("/{id}")
    public void updateSource(@RequestBody VCenterDiscoverySourceDto dto, @PathVariable Long id) {
        VCenterDiscoverySource vCenterDiscoverySource = service.update(id, dto.getHost(), dto.getUserName(), dto.getPassword(), dto.getCallRateLimit());
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(vCenterDiscoverySource).setType(EventType.CHANGE));
    }

    @PatchMapping("/test-connection")
    public void testConnection(@RequestBody VCenterDiscoverySourceDto dto) {
        // Tests only host, user name and password; the call rate limit is not passed, and nothing
        // is saved or published.
        sourceService.testConnection(dto.getHost(), dto.getUserName(), dto.getPassword());
    }
}
