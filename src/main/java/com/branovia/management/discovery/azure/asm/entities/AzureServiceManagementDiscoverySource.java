/*
 * Persists a discovery source of the ASM kind, holding a subscription id, an embedded secure
 * password and a required certificate entity. The constructor sets only the name, and each setter
 * returns the instance so the remaining fields can be chained in. The source owns its certificate:
 * saving or deleting the source cascades to it, and replacing it removes the old certificate row.
 */
package com.branovia.management.discovery.azure.asm.entities;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "AZURE_SERVICE_MANAGEMENT_DISCOVERY_SOURCES")
@DiscriminatorValue("ASM")
public class AzureServiceManagementDiscoverySource extends DiscoverySource {
	/**
	 * Unique across all rows of this table, so two ASM sources cannot share a subscription.
	 */
	@Column(name = "SUBSCRIPTION_ID", nullable = false, unique = true)
	private String subscriptionId;
	
	@Embedded
	private SecureString certificatePassword;

	@JoinColumn(name = "CERTIFICATE_ID", nullable = false)
	@OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
	private AzureCertificate certificate;

	// Required by Hibernate
	private AzureServiceManagementDiscoverySource() {
	}

	public AzureServiceManagementDiscoverySource(String name) {
		setName(name);
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public AzureServiceManagementDiscoverySource setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
		return this;
	}

	public SecureString getCertificatePassword() {
		return certificatePassword;
	}

	public AzureServiceManagementDiscoverySource setCertificatePassword(SecureString certificatePassword) {
		this.certificatePassword = certificatePassword;
		return this;
	}

	public AzureCertificate getCertificate() {
		return certificate;
	}

	public AzureServiceManagementDiscoverySource setCertificate(AzureCertificate certificate) {
		this.certificate = certificate;
		return this;
	}

	@Override
	public DiscoverySourceType getType() {
		return DiscoverySourceType.ASM;
	}

	@Override
	public String getObjectDescription() {
		// For example, name prod with subscription abc123 gives "prod (abc123@ASM)".
		return String.format("%s (%s@%s)", getName(), subscriptionId, "ASM");
	}
}
