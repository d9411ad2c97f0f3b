/*
 * Gathers the ids of one server: a server id, a VM uuid, a discovery source id, a self-created
 * vLink guid and an HTTP access token. The guid and token are volatile, so a change made on one
 * thread is seen by the others.
 */
package com.branovia.es.data;

import java.io.Serializable;

public class ServerMultiIds implements Serializable
{
	private String vmUuid;
	private volatile String vlinkSelfCreatedGuid = null;
	private volatile String vlinkHttpAccessToken = null;
	
	private String serverId;
	private String discoverySourceId;
		
	public ServerMultiIds(String serverId) {
		super();
		this.serverId = serverId;		
	}
	
	public String getVmUuid() {
		return vmUuid;
	}
	
	public void setVmUuid(String vmUuid) {
		this.vmUuid = vmUuid;
	}
	
	public String getVlinkGuid() {
		return vlinkSelfCreatedGuid;
	}

	public void setVlinkGuid(String vlinkSelfCreatedGuid) {
		this.vlinkSelfCreatedGuid = vlinkSelfCreatedGuid;
	}
	
	public String getHttpAccessToken() {
		return vlinkHttpAccessToken;
	}

	public void setHttpAccessToken(String vlinkHttpAccessToken) {
		this.vlinkHttpAccessToken = vlinkHttpAccessToken;
	}
	
	/**
	 * Returns false while no token is stored, even when the argument is null too.
	 */
	public boolean checkEqualHttpAccessToken(String token) {
		return (vlinkHttpAccessToken != null) && vlinkHttpAccessToken.equals(token);
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	public String getDiscoverySourceId() {
		return discoverySourceId;
	}

	public void setDiscoverySourceId(String discoverySourceId) {
		this.discoverySourceId = discoverySourceId;
	}	
	
	/**
	 * Joins the discovery source id and VM uuid with a colon, so "ds1" and "abc" give "ds1:abc". A
	 * null part appears as "null".
	 */
	public String getUniqueVmwareUuid() {    
      return discoverySourceId+":"+vmUuid;      
    }
	
	@Override
	public String toString() {
		return String.format("Server[csID=%s][vmUid=%s][vlId=%s]", getServerId(), getVmUuid(), getVlinkGuid());
	}
}
