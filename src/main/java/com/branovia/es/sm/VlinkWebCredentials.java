/*
 * Holds a link's self-created GUID and HTTP access token, set once in the constructor and read
 * through getters. equals and hashCode both use the two fields and accept nulls, so instances work
 * as keys in hash-based collections. toString prints only the GUID, so the token does not appear
 * in the string form.
 */
package com.branovia.es.sm;

import java.io.Serializable;

/**
 * Credentials of a VLink: its self created GUID and HTTP access token.
 */
public class VlinkWebCredentials implements Serializable{
	private static final long serialVersionUID = 5929886283471727149L;

	private volatile String vlinkSelfCreatedGuid;
	private volatile String vlinkHttpAccessToken;
	
	public VlinkWebCredentials(String vlinkSelfCreatedGuid, String vlinkHttpAccessToken) {
		super();
		this.vlinkSelfCreatedGuid = vlinkSelfCreatedGuid;
		this.vlinkHttpAccessToken = vlinkHttpAccessToken;
	}

	public String getVlinkSelfCreatedGuid() {
		return vlinkSelfCreatedGuid;
	}

	public String getVlinkHttpAccessToken() {
		return vlinkHttpAccessToken;
	}

	@Override
	public String toString() {
		return "vlinkGuid=" + vlinkSelfCreatedGuid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The result is 31 × (31 + token hash) + GUID hash, and a null field counts as 0.
		result = prime * result
				+ ((vlinkHttpAccessToken == null) ? 0 : vlinkHttpAccessToken.hashCode());
		result = prime * result
				+ ((vlinkSelfCreatedGuid == null) ? 0 : vlinkSelfCreatedGuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance is never equal to this class.
		if (getClass() != obj.getClass())
			return false;
		VlinkWebCredentials other = (VlinkWebCredentials) obj;
		if (vlinkHttpAccessToken == null) {
			if (other.vlinkHttpAccessToken != null)
				return false;
		} else if (!vlinkHttpAccessToken.equals(other.vlinkHttpAccessToken))
			return false;
		if (vlinkSelfCreatedGuid == null) {
			if (other.vlinkSelfCreatedGuid != null)
				return false;
		} else if (!vlinkSelfCreatedGuid.equals(other.vlinkSelfCreatedGuid))
			return false;
		return true;
	}
}
