/*
 * Turns server-side discovery source entities into the client data objects, one entityToDto
 * overload per source kind plus toDto for the generic summary. Every method returns null for a
 * null entity and otherwise builds its result with one chain of setters, starting from a
 * constructor that takes the id. The overload that runs is chosen at compile time from the
 * argument's declared type, so a reference typed only as DiscoverySource can go to toDto alone.
 * Password and secret fields are never copied, so those DTO fields stay null.
 */
package com.branovia.management.discovery.gwt.services.impl;

import com.google.common.base.Strings;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAmazonDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CTagsImportStrategy;
import com.branovia.management.discovery.gwt.entities.CVCenterDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CWsusDiscoverySource;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.utils.StringUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiscoverySourceConverter {

    /**
     * Injected by Spring when the component is created; only the Amazon conversion uses it, to
     * split the stored tag text into a list.
     */
    @Autowired
    private StringUtils stringUtils;

    public CDiscoverySource toDto(DiscoverySource entity) {
        if (entity != null) {
            // The error message passes through CDiscoverySource.setErrorMsg, so anything longer
            // than 200 characters arrives shortened with a trailing ellipsis.
            return new CDiscoverySource(entity.getId())
                    .setType(entity.getType())
                    .setName(entity.getName())
                    .setConnectionStatus(entity.getConnectionStatus())
                    .setErrorMsg(entity.getErrorMsg());
        }
        return null;
    }

    public CVCenterDiscoverySource entityToDto(VCenterDiscoverySource entity) {
        if (entity != null) {
            return new CVCenterDiscoverySource(entity.getId(), entity.getName())
                    .setHost(entity.getHost())
                    .setUserName(entity.getUserName())
                    .setCallRateLimit(entity.getCallRateLimit());
        }
        return null;
    }

    public CAmazonDiscoverySource entityToDto(AmazonDiscoverySource entity) {
        CAmazonDiscoverySource dto = null;
        if (entity != null) {
            String specificImportedTags = entity.getSpecificImportedTags();
            List<String> commaSeparatedTags = null;
            // Null and empty tag text both leave the list null rather than empty, so the client
            // receives null when no specific tags are stored.
            if (!Strings.isNullOrEmpty(specificImportedTags)) {
                commaSeparatedTags = stringUtils.splitAndTrim(specificImportedTags);
            }

            // valueOf matches the server strategy by constant name, so the entity's strategy must
            // be non-null and named ALL, SPECIFIC or NONE; otherwise this chain throws a
            // NullPointerException or IllegalArgumentException. Only the access key is copied, not
            // the secret key.
            dto = new CAmazonDiscoverySource(entity.getId(), entity.getName())
                    .setAccessKey(entity.getAccessKey())
                    .setTagsImportStrategy(CTagsImportStrategy.valueOf(entity.getTagsImportStrategy().name()))
                    .setSpecificTagsToImport(commaSeparatedTags);
        }
        return dto;
    }

    public CAzureResourceManagementDiscoverySource entityToDto(AzureResourceManagementDiscoverySource entity) {
        if (entity != null) {

            // Subscription, tenant and client id are copied; the client secret is left null on the
            // DTO.
            return new CAzureResourceManagementDiscoverySource(entity.getId(), entity.getName())
                    .setSubscriptionId(entity.getSubscriptionId())
                    .setTenantId(entity.getTenantId())
                    .setClientId(entity.getClientId());
        }
        return null;
    }

    public CActiveDirectoryDiscoverySource entityToDto(ActiveDirectoryDiscoverySource entity) {
        if (entity != null) {
            // The entity's hostname feeds the DTO's host field; the other settings are copied
            // one-to-one onto matching setters, except the password.
            return new CActiveDirectoryDiscoverySource(entity.getId(), entity.getName())
                    .setHost(entity.getHostname())
                    .setDomain(entity.getDomain())
                    .setPort(entity.getPort())
                    .setSsl(entity.getSsl())
                    .setSslTrustAll(entity.getSslTrustAll())
                    .setUserName(entity.getUserName())
                    .setBaseDn(entity.getBaseDn())
                    .setQuery(entity.getQuery());
        }
        return null;
    }

    public CWsusDiscoverySource entityToDto(WsusDiscoverySource entity) {
        if (entity != null) {
            CWsusDiscoverySource cWsusDiscoverySource = new CWsusDiscoverySource(entity.getId(), entity.getName());
            // A WSUS source with no linked endpoint server still converts: its host shows the
            // fixed text "Server was deleted !" instead of a host name.
            EndpointServer endpointServer = entity.getEndpointServer();
            cWsusDiscoverySource.setHost(endpointServer == null ? "Server was deleted !" : endpointServer.getHostName());
            return cWsusDiscoverySource;
        }
        return null;
    }

}
