/*
 * Wraps a JSON list response whose machines sit under the key value, ignoring other fields, and
 * can also be built in code from a list or from varargs.
 */
package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpMachineListDto {

	public List<AmpMachineDto> value; 
	
	/**
	 * Default constructor used by object mapper.
	 */
	public AmpMachineListDto() { }
	
	
	public AmpMachineListDto(List<AmpMachineDto> values) {
		this.value = values;
	}
	
	
	public AmpMachineListDto(AmpMachineDto... values) {
		// Arrays.asList returns a fixed-size list over the given array, so adding to or removing
		// from value afterwards throws.
		this.value = Arrays.asList(values);
	}

	
}
