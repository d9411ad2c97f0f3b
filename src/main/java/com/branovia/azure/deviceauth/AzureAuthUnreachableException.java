package com.branovia.azure.deviceauth;

/**
 * Azure sign-in failed because Azure AD could not be reached.
 */
public class AzureAuthUnreachableException extends AzureAuthException {

    private static final long serialVersionUID = -4181774532961183340L;

    public AzureAuthUnreachableException(String message) {
        super(message);
    }

    public AzureAuthUnreachableException(String message, Throwable cause) {
        super(message, cause);
    }
}
