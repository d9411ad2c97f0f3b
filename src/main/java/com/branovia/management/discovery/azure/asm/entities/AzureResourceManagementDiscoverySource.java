/*
 * Persisted discovery source for Azure Resource Manager, holding tenant, subscription and client
 * identifiers plus the client secret as an embedded SecureString. Rows carry the discriminator
 * value ARM, and getType returns the matching enum constant, so both mark the subtype. The public
 * constructor sets only the name, and each setter returns the entity so the remaining fields can
 * be filled in one chained expression.
 */
package com.branovia.management.discovery.azure.asm.entities;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "AZURE_RESOURCE_MANAGEMENT_DISCOVERY_SOURCES")
@DiscriminatorValue("ARM")
public class AzureResourceManagementDiscoverySource extends DiscoverySource {

    /**
     * The tenant, subscription and client columns are non-null, so all three setters must be
     * called before the entity is saved.
     */
    @Column(name = "TENANT_ID", nullable = false)
    private String tenantId;

    @Column(name = "SUBSCRIPTION_ID", nullable = false)
    private String subscriptionId;

    @Column(name = "CLIENT_ID", nullable = false)
    private String clientId;

    @Embedded
    private SecureString clientSecret;

    /**
     * No-argument constructor for the persistence provider, which needs one to instantiate loaded
     * rows.
     */
    @SuppressWarnings("unused")
    private AzureResourceManagementDiscoverySource() {
    }

    public AzureResourceManagementDiscoverySource(String name) {
        setName(name);
    }

    public String getTenantId() {
        return tenantId;
    }

    public AzureResourceManagementDiscoverySource setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public AzureResourceManagementDiscoverySource setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public AzureResourceManagementDiscoverySource setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public SecureString getClientSecret() {
        return clientSecret;
    }

    public AzureResourceManagementDiscoverySource setClientSecret(SecureString clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    @Override
    public DiscoverySourceType getType() {
        return DiscoverySourceType.ARM;
    }

    /**
     * Combines the name, the subscription and a fixed ARM tag; for example, name "prod" with
     * subscription "s1" gives "prod (s1@ARM)".
     */
    @Override
    public String getObjectDescription() {
        return String.format("%s (%s@%s)", getName(), subscriptionId, "ARM");
    }

}
