/*
 * Describes an Azure Resource Manager discovery source for the client as a tenant id, subscription
 * id, client id and client secret. It always reports the ARM type, and its setters return this, so
 * fields can be chained after either constructor.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

public class CAzureResourceManagementDiscoverySource extends AbstractDiscoverySource {

    private String tenantId;
    private String subscriptionId;
    private String clientId;
    private String clientSecret;

    public CAzureResourceManagementDiscoverySource() {
    }

    /**
     * Fills only the four credential fields; id and name stay unset because no parent constructor
     * taking them is called here.
     */
    public CAzureResourceManagementDiscoverySource(String tenantId, String subscriptionId, String clientId, String clientSecret) {
        this.tenantId = tenantId;
        this.subscriptionId = subscriptionId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Passes id and name up to the parent and leaves all four Azure fields null until the setters
     * run.
     */
    public CAzureResourceManagementDiscoverySource(Long sourceId, String sourceName) {
        super(sourceId, sourceName);
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.ARM;
    }

    public String getTenantId() {
        return tenantId;
    }

    public CAzureResourceManagementDiscoverySource setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public CAzureResourceManagementDiscoverySource setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public CAzureResourceManagementDiscoverySource setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public CAzureResourceManagementDiscoverySource setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

}
