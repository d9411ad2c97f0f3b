/*
 * REST endpoints under /discovery-sources/v1/azure-service read, create and update Azure
 * service-management discovery sources, test their credentials and upload certificates. Create and
 * update hand persistence to the Azure source service, then notify the model-change informer, then
 * publish a DiscoverySourceChangeEvent carrying the saved entity. Entities go back to clients
 * through the shared convertor. The certificate upload builds its reply DTO by hand.
 */
package com.branovia.management.discovery.controllers;

import com.branovia.core.localization.services.Messages;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EventType;
import com.branovia.management.discovery.azure.asm.entities.AzureCertificate;
import com.branovia.management.discovery.azure.asm.entities.AzureServiceManagementDiscoverySource;
import com.branovia.management.discovery.azure.asm.services.AzureCertificateService;
import com.branovia.management.discovery.azure.asm.services.AzureServiceManagementDiscoverySourceService;
import com.branovia.management.discovery.convertors.DiscoverySourceConvertor;
import com.branovia.management.discovery.dtos.AzureCertificateDto;
import com.branovia.management.discovery.dtos.AzureServiceDiscoverySourceDto;
import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;

import java.io.IOException;
import java.io.InputStream;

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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/discovery-sources/v1/azure-service")
public class AzureServiceDiscoverySourceController {

    @Autowired
    private AzureServiceManagementDiscoverySourceService service;

    @Autowired
    DiscoverySourceService discoverySourceService;

    @Autowired
    private ModelChangeInformer modelChangeInformer;

    @Autowired
    DiscoverySourceConvertor convertor;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private AzureCertificateService certificateService;

    /**
     * Loads the entity by id and maps it with the shared convertor. Any not-found handling is left
     * to readById.
     */
    @GetMapping("/{id}")
    public AzureServiceDiscoverySourceDto getDiscoverySource(@PathVariable Long id) {
        return convertor.azureServiceDiscoverySourceDto(service.readById(id));
    }

    @PostMapping
    public ResponseEntity<AzureServiceDiscoverySourceDto> createSource(@RequestBody AzureServiceDiscoverySourceDto dto) {
        // The name is checked through the general DiscoverySourceService rather than the Azure
        // service. A clash throws before create runs, so nothing is stored for a duplicate name.
        if (discoverySourceService.isExistsByName(dto.getName())) {
            throw new IllegalArgumentException(Messages.message("ds.all.err.name.exists", new String[]{dto.getName()}));
        }

        AzureServiceManagementDiscoverySource azureServiceManagementDiscoverySource = service.create(dto.getName(),
                dto.getSubscriptionId(),
                dto.getCertificateId(),
                dto.getCertificatePassword());
        // Notification happens only after create returns. A create that throws neither signals a
        // model change nor publishes an event.
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);

        // Listeners receive the newly created entity with type ADD, and this controller is the
        // event source.
        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this)
                .setObject(azureServiceManagementDiscoverySource)
                .setType(EventType.ADD));

        // Responds 201 Created with the converted entity as the body.
        return new ResponseEntity<>(convertor.azureServiceDiscoverySourceDto(azureServiceManagementDiscoverySource), HttpStatus.CREATED);
    }

    @PutMapping("/{id}")
    public void updateSource(@RequestBody AzureServiceDiscoverySourceDto dto, @PathVariable Long id) {
        // Only the subscription id, certificate id and password go to update. The name in the body
        // is not used, and no name-uniqueness check runs on this path.
        AzureServiceManagementDiscoverySource azureServiceManagementDiscoverySource = service.update(id,
                dto.getSubscriptionId(),
                dto.getCertificateId(),
                dto.getCertificatePassword());
        // Follows the same notify-then-publish order as create, but with event type CHANGE. The
        // method returns no body.
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER, 1);

        eventPublisher.publishEvent(new DiscoverySourceChangeEvent(this)
                .setObject(azureServiceManagementDiscoverySource)
                .setType(EventType.CHANGE));

    }

    /**
     * Passes the supplied credentials straight to the service without an id, so a check can run
     * before any source is saved. The name in the body is not used.
     */
    @PatchMapping("/test-connection")
    public void testConnection(@RequestBody AzureServiceDiscoverySourceDto dto){
        service.testConnection(dto.getSubscriptionId(), dto.getCertificateId(), dto.getCertificatePassword());
    }

    /**
     * Accepts one multipart part named file. Its original client-side filename becomes the
     * certificate name given to the service.
     */
    @RequestMapping(path = "/certificate", method = RequestMethod.POST, consumes = { "multipart/form-data" })
    public AzureCertificateDto uploadCertificate(@RequestParam("file") MultipartFile file) throws IOException {
        String fileName = file.getOriginalFilename();
        AzureCertificate certificate;
        // try-with-resources closes the upload stream as soon as create returns, so create has to
        // finish reading the stream within that call.
        try (InputStream inputStream = file.getInputStream()) {
            certificate = certificateService.create(fileName, inputStream);
        }
        // The reply carries only the stored certificate's id and name.
        return new AzureCertificateDto()
                .setId(certificate.getId())
                .setName(certificate.getName());
    }
}
