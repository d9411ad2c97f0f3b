package com.branovia.azure.deviceauth;

/**
 * Azure sign-in failed: the answer of Azure AD was an error, or it could not be read.
 */
public class AzureAuthException extends Exception {

    private static final long serialVersionUID = 2912504519204781385L;

    public AzureAuthException(String message) {
        super(message);
    }

    public AzureAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
