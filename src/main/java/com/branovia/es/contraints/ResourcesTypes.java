/*
 * Names resource kinds whose concurrent use can be limited, each as a string key: host and
 * heavy-operation limits, plus protocol limits built on one shared prefix. ResourceTypesImpl wraps
 * any key string, and its text form is that key itself.
 */
package com.branovia.es.contraints;

public interface ResourcesTypes {
	public static String PROTOCOL_PREFIX = "constraint.protocol.";
	public static String VHOST_CONSTRAINT = "constraint.host.concurrent";
	public static String HEAVY_OPERATIONS_CONSTRAINT = "constraint.heavy-operations.concurrent";
	/**
	 * Resolves to "constraint.protocol.vsphere.concurrent-communications", and the other protocol
	 * keys follow the same prefix pattern.
	 */
	public static String CONCURRENT_VSPHERE_CONNECTIONS_CONSTRAINT = PROTOCOL_PREFIX + "vsphere.concurrent-communications";
	public static String CONCURRENT_WEB_CONNECTIONS_CONSTRAINT = PROTOCOL_PREFIX + "web.concurrent-communications";
	public static String CONCURRENT_CIFS_CONNECTIONS_CONSTRAINT = PROTOCOL_PREFIX + "cifs.concurrent-communications";
	public static String CONCURRENT_WINRM_SMB_CONNECTIONS_CONSTRAINT = PROTOCOL_PREFIX + "winrm_smb.concurrent-communications";
	public static String CONCURRENT_SMB2_CONNECTIONS_CONSTRAINT = PROTOCOL_PREFIX + "smb2.concurrent-communications";
	public static String CONCURRENT_SSH_CONNECTIONS_CONSTRAINT = PROTOCOL_PREFIX + "ssh.concurrent-communications";
	public static String CONCURRENT_AZUREVMEXT_CONNECTIONS_CONSTRAINT = PROTOCOL_PREFIX + "azurevmext.concurrent-communications";

	
	
	public String getResourceKey();

	/**
	 * Keeps the given key unchanged, which may be any string, including ones not defined among the
	 * constants above.
	 */
	public static class ResourceTypesImpl implements ResourcesTypes{
		private String key;
		public ResourceTypesImpl(String key) {
			this.key = key;
		}
		@Override
		public String getResourceKey() {
			return key;
		}
		@Override
		public String toString() {
			return getResourceKey();
		}

	}
	

}
