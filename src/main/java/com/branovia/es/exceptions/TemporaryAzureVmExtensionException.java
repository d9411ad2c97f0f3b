/*
 * Reports a temporary failure to reach a server through an Azure VM extension as a recoverable
 * communication error with a fixed id and text.
 */
package com.branovia.es.exceptions;

public class TemporaryAzureVmExtensionException extends RecoverableCommunicationException {
	private static final long serialVersionUID = -154524509032611322L;
	
	public TemporaryAzureVmExtensionException() {
		super("temporary_azure_vm_ext_failure","Could not access the server with a VM extension, possible due to current state of Azure agent");
	}
	
}
