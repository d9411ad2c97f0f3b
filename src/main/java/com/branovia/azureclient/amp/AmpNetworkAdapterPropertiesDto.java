/*
 * Holds one network adapter's MAC address and its IP addresses as read from JSON.
 */
package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpNetworkAdapterPropertiesDto {

	public String macAddress;
	public String[] ipAddresses;
	
}
