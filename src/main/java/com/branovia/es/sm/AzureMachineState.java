/*
 * Serializable holder for a subscription id, location, resource group name, VM name and account
 * details. All fields are final, are set once in the constructor without checks for null, and are
 * only read through getters.
 */
package com.branovia.es.sm;

import java.io.Serializable;

public class AzureMachineState implements Serializable {
	private final String subscriptionId;
	private final String location;
	private final String resourceGroupName;
	private final String vmName;
	private final AzureAccountDetails accountDetails;

	public AzureMachineState(String subscriptionId, String location, String resourceGroupName, String vmName,
			AzureAccountDetails accountDetails) {
		this.subscriptionId = subscriptionId;
		this.location = location;
		this.resourceGroupName = resourceGroupName;
		this.vmName = vmName;
		this.accountDetails = accountDetails;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}
	

	public String getLocation() {
		return location;
	}

	public String getResourceGroupName() {
		return resourceGroupName;
	}

	public String getVmName() {
		return vmName;
	}
	
	public AzureAccountDetails getAccountDetails() {
		return accountDetails;
	}
}
