/*
 * Lists the stages of an authorization-code process; the two pending stages report code
 * authorization in progress, while NO_PROCESS reports false.
 */
package com.branovia.amp;

public enum AzureAuthCodeProcessStatus {
	NO_PROCESS,
	PENDING_POPUP(true),
	PENDING_CONSENT(true);
	
	private final boolean codeAuthInProgress;
	
	private AzureAuthCodeProcessStatus() {
		this(false);
	}
	
	private AzureAuthCodeProcessStatus(boolean pollingForProgressExpected) {
		this.codeAuthInProgress = pollingForProgressExpected;
	}
	
	public boolean isCodeAuthInProgress() {
		return this.codeAuthInProgress;
	}
}
