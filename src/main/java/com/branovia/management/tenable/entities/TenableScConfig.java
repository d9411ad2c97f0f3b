/*
 * Holds the settings for reaching the remote scan server: host URL, API key pair, an optional
 * proxy with its own credentials, a certificate-trust flag and a retry count. Every setter returns
 * the same instance, so a config can be built in one chained expression such as new
 * TenableScConfig().setTenableHostUrl(url).setProxyEnabled(true).setProxyPort(8080). Nothing is
 * checked or defaulted here, so unset strings stay null, the flags stay false and the numbers stay
 * 0, and code that reads a config must handle those values itself.
 */
package com.branovia.management.tenable.entities;

public class TenableScConfig {
    private String tenableHostUrl;
    private String tenableApiKey;
    private String tenableSecretKey;
    /**
     * The proxy fields that follow are not tied to this flag by anything in this class, so they
     * can hold values while it is false.
     */
    private boolean proxyEnabled;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * This is a primitive int, so a proxy port that was never set reads as 0 rather than null.
     */
    private int proxyPort;
    private String proxyHost;
    private boolean tenableTrustAllCerts;
    /**
     * This is also primitive, so it is 0 when never set; how the count limits attempts is decided
     * by whoever reads it.
     */
    private int tenableMaxRetries;

    public String getTenableHostUrl() {
        return tenableHostUrl;
    }

    public TenableScConfig setTenableHostUrl(String tenableHostUrl) {
        this.tenableHostUrl = tenableHostUrl;
        return this;
    }

    public String getTenableApiKey() {
        return tenableApiKey;
    }

    public TenableScConfig setTenableApiKey(String tenableApiKey) {
        this.tenableApiKey = tenableApiKey;
        return this;
    }

    public String getTenableSecretKey() {
        return tenableSecretKey;
    }

    public TenableScConfig setTenableSecretKey(String tenableSecretKey) {
        this.tenableSecretKey = tenableSecretKey;
        return this;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public TenableScConfig setProxyEnabled(boolean tenableProxyEnabled) {
        this.proxyEnabled = tenableProxyEnabled;
        return this;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public TenableScConfig setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
        return this;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public TenableScConfig setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
        return this;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public TenableScConfig setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public TenableScConfig setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    public TenableScConfig setTenableTrustAllCerts(boolean tenableTrustAllCerts) {
        this.tenableTrustAllCerts = tenableTrustAllCerts;
        return this;
    }

    public boolean isTenableTrustAllCerts() {
        return tenableTrustAllCerts;
    }

    public int getTenableMaxRetries() {
        return tenableMaxRetries;
    }

    public TenableScConfig setTenableMaxRetries(int tenableMaxRetries) {
        this.tenableMaxRetries = tenableMaxRetries;
        return this;
    }
}
