/*
 * Holds an Azure tenant id, client id and secret as an immutable value whose equality covers all
 * three fields.
 */
package com.branovia.es.sm;

import com.branovia.management.securestrings.entities.SecureString;

import java.io.Serializable;
import java.util.Objects;

/**
 * The Azure service principal a machine is reached with. Used as a cache key, so equal details
 * share one REST client.
 */
public class AzureAccountDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String tenantId;
	private final String clientId;
	private final SecureString clientSecret;

	public AzureAccountDetails(String tenantId, String clientId, SecureString clientSecret) {
		this.tenantId = tenantId;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public SecureString getClientSecret() {
		return clientSecret;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AzureAccountDetails)) {
			return false;
		}
		AzureAccountDetails other = (AzureAccountDetails) o;
		return Objects.equals(tenantId, other.tenantId) && Objects.equals(clientId, other.clientId)
				&& Objects.equals(clientSecret, other.clientSecret);
	}

	/**
	 * Only the two ids are hashed. Details that differ only by secret share a hash but stay
	 * unequal. Equal details always hash alike, because equals compares both ids too.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(tenantId, clientId);
	}
}
