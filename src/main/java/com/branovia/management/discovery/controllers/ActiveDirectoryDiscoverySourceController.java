/*
 * Exposes REST endpoints under /discovery-sources/v1/active-directory to read, create, update and
 * connection-test Active Directory discovery sources. Each request maps DTO fields onto positional
 * arguments of ActiveDirectoryDiscoverySourceService, and DiscoverySourceConvertor turns returned
 * entities back into DTOs. Create and update follow a fixed order: persist through the service,
 * call ModelChangeInformer.modelChanged, then publish a DiscoverySourceChangeEvent carrying the
 * entity, so listeners only see sources the service has already returned. Name uniqueness is
 * checked through the shared DiscoverySourceService rather than the Active Directory service.
 */
package com.branovia.management.discovery.controllers;

import com.branovia.core.localization.services.Messages;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.discovery.convertors.DiscoverySourceConvertor;
import com.branovia.management.discovery.dtos.ActiveDirectoryDiscoverySourceDto;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.ldap.services.ActiveDirectoryDiscoverySourceService;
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
@RequestMapping("/discovery-sources/v1/active-directory")
public class ActiveDirectoryDiscoverySourceController {
    @Autowired
    ActiveDirectoryDiscoverySourceService service;
    @Autowired
    DiscoverySourceService discoverySourceService;
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    @Autowired
    DiscoverySourceConvertor convertor;
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Reads the entity by id and converts it; whatever the service does for an unknown id reaches
     * the caller unchanged.
     */
    @GetMapping("/{id}")
    public ActiveDirectoryDiscoverySourceDto getDiscoverySource(@PathVariable Long id) {
        return convertor.activeDirectoryDiscoverySourceDto(service.getById(id));
    }

    /**
     * A taken name throws IllegalArgumentException with the localized "ds.all.err.name.exists"
     * message before anything is created, so a duplicate leaves no stored source and fires no
     * event. Otherwise the response is 201 Created with the converted new entity.
     */
    @PostMapping
    public ResponseEntity<ActiveDirectoryDiscoverySourceDto> createDiscoverySource(@RequestBody ActiveDirectoryDiscoverySourceDto dto) {
        if (discoverySourceService.isExistsByName(dto.getName())) {
            throw new IllegalArgumentException(Messages.message("ds.all.err.name.exists", dto.getName()));
        }
        ActiveDirectoryDiscoverySource activeDirectoryDiscoverySource = service.create(dto.getName(), dto.getHostname(), dto.getDomain(), dto.getPort(), dto.getUsername(), dto.getPassword(), dto.getSsl(), dto.getSslTrustAll(), dto.getBaseDn(), dto.getQuery());
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(activeDirectoryDiscoverySource).setType(EventType.ADD));
        return new ResponseEntity<>(convertor.activeDirectoryDiscoverySourceDto(activeDirectoryDiscoverySource), HttpStatus.CREATED);
    }

    /**
     * Follows the same steps as create but publishes EventType.CHANGE. The DTO's name is not
     * passed to the service and is not checked for duplicates here, and the handler returns no
     * body.
     */
    @PutMapping("/{id}")
    public void updateDiscoverySource(@RequestBody ActiveDirectoryDiscoverySourceDto dto, @PathVariable Long id) {
        ActiveDirectoryDiscoverySource activeDirectoryDiscoverySource = service.update(id, dto.getHostname(), dto.getDomain(), dto.getPort(), dto.getUsername(), dto.getPassword(), dto.getSsl(), dto.getSslTrustAll(), dto.getBaseDn(), dto.getQuery());
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(activeDirectoryDiscoverySource).setType(EventType.CHANGE));
    }

    @PatchMapping("/test-connection")
    public void testConnection(@RequestBody ActiveDirectoryDiscoverySourceDto dto) {
        // Passes domain before hostname, the reverse of the create and update calls, and neither
        // persists nor publishes anything.
        service.testConnection(dto.getDomain(), dto.getHostname(), dto.getUsername(), dto.getPassword(), dto.getPort(), dto.getSsl(), dto.getSslTrustAll(), dto.getBaseDn(), dto.getQuery());
    }


}
