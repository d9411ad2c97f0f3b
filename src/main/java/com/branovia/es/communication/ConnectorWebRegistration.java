/*
 * Holds one pending web registration: credentials built from the caller's GUID plus a fresh random
 * access token, the reported status, and the creation time. When the status carries no core id,
 * the constructor mints one and stores it in a rebuilt status. Equality compares core id and
 * credentials, while the hash uses only the GUID.
 */
package com.branovia.es.communication;

import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.sm.VlinkWebCredentials;
import com.branovia.vlink.VlinkProtocol;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ConnectorWebRegistration {
	
	private final VlinkWebCredentials vlinkWebCredentials;
	private VlinkStatus status;
	private long creationTimestamp;
	
	public ConnectorWebRegistration(String vlinkGuid, VlinkStatus status)
	{
		// The access token is a new random UUID string for every registration, so two
		// registrations for the same GUID get different tokens.
		this.vlinkWebCredentials = new VlinkWebCredentials(vlinkGuid, generateAccessToken());
		this.status = status;
		// This check must follow the status assignment because getCoreId reads that field;
		// StringUtils.isEmpty treats both null and "" as missing.
		if (StringUtils.isEmpty(this.getCoreId())) {
			generateServerId();
		}
		// The sweep in WebRegistrationRepository.removeExpired drops registrations once their age,
		// measured from this value, exceeds ten minutes.
		creationTimestamp = System.currentTimeMillis(); 
	}
	
	/**
	 * Builds a copy of the status proto with a new "<uuid>-CS" id set in the current vlink and in
	 * the current config's client section, then replaces the status field with a new VlinkStatus
	 * around it.
	 */
	private void generateServerId() {
		String serverId = UUID.randomUUID().toString() + "-CS";
		VlinkProtocol.Status newStatus = status.getStatusProto();
		VlinkProtocol.Status.Builder statusBuilder = VlinkProtocol.Status.newBuilder(newStatus);
		statusBuilder.getInstallStatusBuilder().getCurrentVlinkBuilder().setVlinkCoreId(serverId);
		statusBuilder.getInstallStatusBuilder().getCurrentCfgBuilder().getCsClientBuilder().setVlinkCoreId(serverId);
		status = new VlinkStatus(statusBuilder.build());
	}


	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public String getCoreId() {
		return status.getVlinkConfiguration().getVlinkCoreId();
	}
	
	public VlinkWebCredentials getVlinkWebCredentials()
	{
		return vlinkWebCredentials;
	}
	
	public VlinkStatus getStatus() {
		return status;
	}

	private String generateAccessToken() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Hashes only the self-created GUID, which is a subset of what equals compares.
	 */
	@Override
	public int hashCode() {
		return this.vlinkWebCredentials.getVlinkSelfCreatedGuid().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConnectorWebRegistration other = (ConnectorWebRegistration) obj;
		if (this.getCoreId() == null) {
			if (other.getCoreId() != null)
				return false;
		} else if (!this.getCoreId().equals(other.getCoreId()))
			return false;
		if (vlinkWebCredentials == null) {
			if (other.vlinkWebCredentials != null)
				return false;
		} else if (!vlinkWebCredentials.equals(other.vlinkWebCredentials))
			return false;
		
		return true;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("coreId=");
		str.append(getCoreId());
		if (vlinkWebCredentials != null) {
			str.append(", guid=");
			str.append(vlinkWebCredentials.getVlinkSelfCreatedGuid());
		}
		return str.toString();
	}
	
}
