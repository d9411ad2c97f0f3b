/*
 * Request body for the enable switch. Its primitive flag means an absent value counts as false.
 */
package com.branovia.core.ldap.dtos;

public class EnableDto {

	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public EnableDto setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}
	
	
}
