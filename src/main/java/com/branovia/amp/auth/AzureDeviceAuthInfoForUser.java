package com.branovia.amp.auth;

/**
 * What the user needs to sign in to Azure: the code to enter, where to enter it, and until when
 * (epoch milliseconds) it is valid.
 */
public class AzureDeviceAuthInfoForUser {
    private final String userCode;
    private final String verificationUrl;
    private final long expiresAt;

    public AzureDeviceAuthInfoForUser(String userCode, String verificationUrl, long expiresAt) {
        this.userCode = userCode;
        this.verificationUrl = verificationUrl;
        this.expiresAt = expiresAt;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
