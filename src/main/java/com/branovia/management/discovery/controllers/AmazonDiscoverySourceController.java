/*
 * Exposes REST endpoints under /discovery-sources/v1/aws to read, create, update and
 * connection-test AWS discovery sources. Incoming AwsDiscoverySourceDto fields go to
 * AmazonDiscoverySourceService, with the comma-separated specific-tags string split into a list by
 * toList. Results return as DTOs through DiscoverySourceConvertor. Create and update persist
 * first, then call ModelChangeInformer.modelChanged and publish a DiscoverySourceChangeEvent with
 * the entity.
 */
package com.branovia.management.discovery.controllers;

import com.branovia.core.localization.services.Messages;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazon.services.AmazonDiscoverySourceService;
import com.branovia.management.discovery.convertors.DiscoverySourceConvertor;
import com.branovia.management.discovery.dtos.AwsDiscoverySourceDto;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
@RequestMapping("/discovery-sources/v1/aws")
public class AmazonDiscoverySourceController {
    @Autowired
    AmazonDiscoverySourceService service;
    @Autowired
    DiscoverySourceService discoverySourceService;
    @Autowired
    private ModelChangeInformer modelChangeInformer;
    @Autowired
    DiscoverySourceConvertor convertor;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @GetMapping("/{id}")
    public AwsDiscoverySourceDto getAwsDiscoverySource(@PathVariable Long id) {
        return convertor.awsDiscoverySourceDto(service.readById(id));
    }

    /**
     * The name check against DiscoverySourceService runs before create. A taken name throws
     * IllegalArgumentException with the localized "ds.all.err.name.exists" message, and nothing is
     * stored or announced. Success answers 201 Created.
     */
    @PostMapping
    public ResponseEntity<AwsDiscoverySourceDto> createSource(@RequestBody AwsDiscoverySourceDto dto) {
        if (discoverySourceService.isExistsByName(dto.getName())) {
            throw new IllegalArgumentException(Messages.message("ds.all.err.name.exists", dto.getName()));
        }
        AmazonDiscoverySource amazonDiscoverySource = service.create(dto.getName(), dto.getAccessKey(), dto.getSecretKey(), dto.getImportTags(), toList(dto.getSpecificTags()));
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(amazonDiscoverySource).setType(EventType.ADD));
        return new ResponseEntity<>(convertor.awsDiscoverySourceDto(amazonDiscoverySource), HttpStatus.CREATED);
    }

    /**
     * Only the keys, import flag and tags are passed, so the name is neither updated nor
     * re-checked here. The event type is CHANGE rather than ADD.
     */
    @PutMapping("/{id}")
    public void updateSource(@RequestBody AwsDiscoverySourceDto dto, @PathVariable Long id) {
        AmazonDiscoverySource amazonDiscoverySource = service.update(id, dto.getAccessKey(), dto.getSecretKey(), dto.getImportTags(), toList(dto.getSpecificTags()));
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(amazonDiscoverySource).setType(EventType.CHANGE));
    }

    @PatchMapping("/test-connection")
    public void testConnection(@RequestBody AwsDiscoverySourceDto dto) {
        // Uses only the access and secret keys; tags are ignored, and nothing is persisted or
        // published.
        service.testConnection(dto.getAccessKey(), dto.getSecretKey());
    }

    /**
     * Splits on each comma and trims every piece, so " a, b ,c" gives [a, b, c]. String.split
     * drops trailing empty pieces, so "a,b," gives [a, b], while "a,,b" keeps an empty middle
     * element and "" gives one empty element. A null string throws NullPointerException, which
     * aborts create or update before the service is called.
     */
    private List<String> toList(String str) {
        return Stream.of(str.split(",")).map(String::trim).collect(Collectors.toList());
    }
}
