/*
 * Immutable holder of the four values needed to sign in to Azure Resource Manager and select a
 * subscription; they are set once in the constructor and only read afterwards.
 */
package com.branovia.management.discovery.azure.asm.entities;

public class AzureResourceManagementClientConfig {
    private String tenetId;
    private String clientId;
    private String clientSecret;
    private String subscriptionId;

    /**
     * The argument order is tenant, subscription, client, secret, which differs from the field
     * order, so positional calls must follow this signature.
     */
    public AzureResourceManagementClientConfig(String tenetId, String subscriptionId, String clientId, String clientSecret) {
        this.tenetId = tenetId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.subscriptionId = subscriptionId;
    }

    public String getTenetId() {
        return tenetId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * The secret's value is never printed: a null secret shows as null and any other value as
     * asterisks.
     */
    @Override
    public String toString() {
        return "AzureResourceManagementClientConfig{" +
                "subscriptionId='" + subscriptionId + '\'' +
                ", clientSecret='" + (clientSecret == null ? null : "********") + '\'' +
                ", clientId='" + clientId + '\'' +
                ", tenetId='" + tenetId + '\'' +
                '}';
    }
}
