/*
 * Holds the properties block of a VM extension as a Jackson bean, written into PUT bodies and read
 * back from VM resources while polling.
 */
package com.branovia.azureclient;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Null fields such as provisioningState are left out of the JSON, but autoUpgradeMinorVersion is a
 * primitive and is always written, false by default.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExtensionProperties {
	private String publisher;
	private String provisioningState;
	private boolean autoUpgradeMinorVersion;
	private String type;
	private String typeHandlerVersion;
	/**
	 * Free-form settings, such as commandToExecute and fileUris, serialized as a nested JSON
	 * object.
	 */
	private Map<String, Object> settings;
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getProvisioningState() {
		return provisioningState;
	}
	public void setProvisioningState(String provisioningState) {
		this.provisioningState = provisioningState;
	}
	public boolean getAutoUpgradeMinorVersion() {
		return autoUpgradeMinorVersion;
	}
	public void setAutoUpgradeMinorVersion(boolean b) {
		this.autoUpgradeMinorVersion = b;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTypeHandlerVersion() {
		return typeHandlerVersion;
	}
	public void setTypeHandlerVersion(String typeHandlerVersion) {
		this.typeHandlerVersion = typeHandlerVersion;
	}
	public Map<String, Object> getSettings() {
		return settings;
	}
	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}
}
