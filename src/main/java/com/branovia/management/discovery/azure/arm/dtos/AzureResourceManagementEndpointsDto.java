/*
 * Collects the outcome of one Azure resource scan: accepted endpoints, the names and uuids of
 * rejected ones, and error messages; every adder returns this so calls can be chained.
 */
package com.branovia.management.discovery.azure.arm.dtos;

import com.branovia.model.EndpointServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AzureResourceManagementEndpointsDto {

	/**
	 * Starts as an empty mutable list; setValidEndpoints replaces the list itself, so later adds
	 * go into whatever list the caller passed.
	 */
	private List<EndpointServer> validEndpoints = new ArrayList<>();
	
	private Set<String> invalidEndpointsNames = new HashSet<>();
	private Set<String> invalidEndpointsUuids = new HashSet<>();
	private Set<String> errorMessages = new HashSet<>();
	
	public List<EndpointServer> getValidEndpoints() {
		return validEndpoints;
	}
	
	public AzureResourceManagementEndpointsDto setValidEndpoints(List<EndpointServer> validEndpoints) {
		this.validEndpoints = validEndpoints;
		return this;
	}
	public AzureResourceManagementEndpointsDto addValidEndpoint(EndpointServer validEndpoint) {
		this.validEndpoints.add(validEndpoint);
		return this;
	}

	public Set<String> getInvalidEndpointsNames() {
		return invalidEndpointsNames;
	}

	public AzureResourceManagementEndpointsDto addInvalidEndpointName(String invalidEndpointName) {
		this.invalidEndpointsNames.add(invalidEndpointName);
		return this;
	}

	public Set<String> getInvalidEndpointsUuids() {
		return invalidEndpointsUuids;
	}

	public AzureResourceManagementEndpointsDto addInvalidEndpointUuid(String uuid) {
		this.invalidEndpointsUuids.add(uuid);
		return this;
	}

	public Set<String> getErrorMessages() {
		return errorMessages;
	}

	public AzureResourceManagementEndpointsDto addErrorMessages(String errorMessage) {
		this.errorMessages.add(errorMessage);
		return this;
	}

	/**
	 * True when at least one invalid name or error message was recorded; invalid uuids on their
	 * own leave it false.
	 */
	public boolean wereErrors() {
		return !this.invalidEndpointsNames.isEmpty() || !this.errorMessages.isEmpty();
	}
	
}
