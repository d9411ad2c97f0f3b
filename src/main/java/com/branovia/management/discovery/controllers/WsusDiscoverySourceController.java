/*
 * Exposes REST endpoints under /discovery-sources/v1/wsus to create, update, read and
 * connection-test WSUS discovery sources. WsusDiscoverySourceService backs them and receives only
 * a name and a host name per source. Before anything is stored, creation enforces two rules
 * through DiscoverySourceService: the name must be free, and no WSUS source may already exist.
 * Create and update then call ModelChangeInformer.modelChanged and publish a
 * DiscoverySourceChangeEvent holding the saved entity.
 */
package com.branovia.management.discovery.controllers;

import com.branovia.core.localization.services.Messages;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.discovery.convertors.DiscoverySourceConvertor;
import com.branovia.management.discovery.dtos.WsusDiscoverySourceDto;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.management.discovery.wsus.services.WsusDiscoverySourceService;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;

import java.util.List;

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
@RequestMapping("/discovery-sources/v1/wsus")
public class WsusDiscoverySourceController {

    @Autowired
    private WsusDiscoverySourceService service;
    @Autowired
    DiscoverySourceService discoverySourceService;
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    @Autowired
    DiscoverySourceConvertor convertor;
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Answers 201 Created with the converted new source when both checks pass.
     */
    @PostMapping
    public ResponseEntity<WsusDiscoverySourceDto> createSource(@RequestBody WsusDiscoverySourceDto dto) {
        if (discoverySourceService.isExistsByName(dto.getName())) {
            throw new IllegalArgumentException(Messages.message("ds.all.err.name.exists", dto.getName()));
        }
        // Runs after the name check, so a duplicate name is reported first. If any WSUS source
        // exists, for example one named "wsus-main", creating another fails with "...There is
        // already one: wsus-main", naming only the first one returned. This message is a fixed
        // English string, not one from Messages.
        List<DiscoverySource> wsusDs = discoverySourceService.readByType(DiscoverySourceType.WSUS);
        if (!wsusDs.isEmpty()) {
            throw new IllegalArgumentException("You can have only one WSUS discovery source. There is already one: " + wsusDs.get(0).getName());
        }
        WsusDiscoverySource wsusDiscoverySource = service.create(dto.getName(), dto.getHostName());
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(wsusDiscoverySource).setType(EventType.ADD));
        return new ResponseEntity<>(convertor.wsusDiscoverySourceDto(wsusDiscoverySource), HttpStatus.CREATED);
    }

    /**
     * Only the host name is passed, so the name is not changed here. The single-WSUS rule is not
     * rechecked, since no new source is added. The event type is CHANGE.
     */
    @PutMapping("/{id}")
    public void updateSource(@PathVariable Long id, @RequestBody WsusDiscoverySourceDto dto) {
        WsusDiscoverySource wsusDiscoverySource = service.update(id, dto.getHostName());
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(wsusDiscoverySource).setType(EventType.CHANGE));
    }

    @GetMapping("/{id}")
    public WsusDiscoverySourceDto getSource(@PathVariable Long id) {
        return convertor.wsusDiscoverySourceDto(service.getById(id));
    }

    @PatchMapping("/test-connection")
    public void testConnection(@RequestBody WsusDiscoverySourceDto dto) {
        // Delegates to service.test with just the host name; nothing is saved or published.
        service.test(dto.getHostName());
    }
}
