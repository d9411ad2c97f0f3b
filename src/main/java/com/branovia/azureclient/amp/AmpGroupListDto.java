/*
 * Wraps a JSON list response whose groups sit under the key value, ignoring other fields, and can
 * also be built in code from a list or from varargs.
 */
package com.branovia.azureclient.amp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AmpGroupListDto {

	public List<AmpGroupDto> value; 
	
	/**
	 * Default constructor used by object mapper.
	 */
	public AmpGroupListDto() { }
	
	
	public AmpGroupListDto(List<AmpGroupDto> values) {
		this.value = values;
	}
	
	
	public AmpGroupListDto(AmpGroupDto... values) {
		// Arrays.asList returns a fixed-size list over the given array, so adding to or removing
		// from value afterwards throws.
		this.value = Arrays.asList(values);
	}
}
