/*
 * Holds one machine as read from JSON, with unknown fields ignored.
 */
package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * AMP machine.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpMachineDto {
	
	public String id;
	public String name;
	public String eTag;
	public AmpMachinePropertiesDto properties;
	
	@Override
	public String toString() {
		// Prints the name alone, so two machines with equal names print alike.
		return this.name;
	}
	
}
