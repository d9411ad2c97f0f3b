/*
 * Four outcome states for a device authentication, including a not-applicable value.
 */
package com.branovia.amp;

public enum AzureDeviceAuthStatus {
	NA,
	AUTHENTICATED,
	NEW_LOGIN_REQUIRED,
	OTHER_ERROR
}
