/*
 * Converts discovery-source entities of several kinds (AWS, vCenter, Azure resource and service
 * management, WSUS, Active Directory and the generic source) into flat DTOs. Each method builds a
 * new DTO through its chainable setters and copies only a chosen subset of the entity's fields.
 * Any field a method does not set is left unset on the DTO. The class holds no fields, so one
 * shared Spring component instance can serve every caller.
 */
package com.branovia.management.discovery.convertors;

import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.azure.asm.entities.AzureServiceManagementDiscoverySource;
import com.branovia.management.discovery.dtos.ActiveDirectoryDiscoverySourceDto;
import com.branovia.management.discovery.dtos.AwsDiscoverySourceDto;
import com.branovia.management.discovery.dtos.AzureResourceDiscoveryServiceDto;
import com.branovia.management.discovery.dtos.AzureServiceDiscoverySourceDto;
import com.branovia.management.discovery.dtos.DiscoverySourceDto;
import com.branovia.management.discovery.dtos.VCenterDiscoverySourceDto;
import com.branovia.management.discovery.dtos.WsusDiscoverySourceDto;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.DiscoverySource;

import org.springframework.stereotype.Component;

@Component
public class DiscoverySourceConvertor {

    /**
     * Copies only the name, the access key and the two tag settings. The entity's tag import
     * strategy goes into setImportTags, and its specific imported tags go into setSpecificTags.
     */
    public AwsDiscoverySourceDto awsDiscoverySourceDto(AmazonDiscoverySource entity) {
        return new AwsDiscoverySourceDto()
                .setName(entity.getName())
                .setAccessKey(entity.getAccessKey())
                .setSpecificTags(entity.getSpecificImportedTags())
                .setImportTags(entity.getTagsImportStrategy());
    }

    /**
     * Copies only the name, host, user name and call rate limit of the vCenter source.
     */
    public VCenterDiscoverySourceDto vCenterDiscoverySourceDto(VCenterDiscoverySource entity) {
        return new VCenterDiscoverySourceDto()
                .setName(entity.getName())
                .setHost(entity.getHost())
                .setCallRateLimit(entity.getCallRateLimit())
                .setUserName(entity.getUserName());
    }

    /**
     * Copies the tenant, subscription and client IDs plus the name.
     */
    public AzureResourceDiscoveryServiceDto azureResourceDiscoveryServiceDto(AzureResourceManagementDiscoverySource entity) {
        return new AzureResourceDiscoveryServiceDto()
                .setTenantId(entity.getTenantId())
                .setSubscriptionId(entity.getSubscriptionId())
                .setClientId(entity.getClientId())
                .setName(entity.getName());
    }

    /**
     * The certificate password is not copied.
     */
    public AzureServiceDiscoverySourceDto azureServiceDiscoverySourceDto(AzureServiceManagementDiscoverySource entity) {
        // Only the ID of the certificate is exposed. A source without a certificate gets a null
        // certificate ID instead of a NullPointerException.
        return new AzureServiceDiscoverySourceDto()
                .setName(entity.getName())
                .setSubscriptionId(entity.getSubscriptionId())
                .setCertificateId(entity.getCertificate() == null ? null : entity.getCertificate().getId());
    }

    /**
     * The host name is read through the entity's endpoint server, so the entity must have a
     * non-null endpoint server.
     */
    public WsusDiscoverySourceDto wsusDiscoverySourceDto(WsusDiscoverySource entity) {
        return new WsusDiscoverySourceDto()
                .setHostName(entity.getEndpointServer().getHostName())
                .setName(entity.getName());
    }

    /**
     * The entity's getUserName feeds the DTO's setUsername. Every other value passes through under
     * a matching name.
     */
    public ActiveDirectoryDiscoverySourceDto activeDirectoryDiscoverySourceDto(ActiveDirectoryDiscoverySource entity) {
        return new ActiveDirectoryDiscoverySourceDto()
                .setHostname(entity.getHostname())
                .setPort(entity.getPort())
                .setBaseDn(entity.getBaseDn())
                .setSsl(entity.getSsl())
                .setDomain(entity.getDomain())
                .setSslTrustAll(entity.getSslTrustAll())
                .setQuery(entity.getQuery())
                .setUsername(entity.getUserName())
                .setName(entity.getName());
    }

    /**
     * The source name fills both the name and the display name. The type enum becomes its constant
     * name, so an ARM source gets the type "ARM"; a null type would throw here.
     */
    public DiscoverySourceDto discoverySourceDto(DiscoverySource discoverySource) {
        return new DiscoverySourceDto()
                .setId(discoverySource.getId())
                .setName(discoverySource.getName())
                .setDisplayName(discoverySource.getName())
                .setConnectionStatus(discoverySource.getConnectionStatus())
                .setErrorMsg(discoverySource.getErrorMsg())
                .setType(discoverySource.getType().name())
                .setLastMonitored(discoverySource.getLastMonitored());
    }
}
