/*
 * Holds the settings for a connector install, built through setters that return this so that calls
 * can be chained. Only the OS family is fixed at construction, and no setter changes it. Every
 * other field starts unset or at its Java default. equals, hashCode and toString cover the same
 * thirteen fields and leave out verifyPeer, verifyHost and the three log-on fields.
 */
package com.branovia.es.vlink;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.os.OsFamily;

import java.util.Arrays;
import java.util.Objects;

public class InstallationParams {

    private OsFamily osFamily;
    private String primaryServerUrl;
    private String fallbackServerUrl;
    private String serverId;
    /**
     * configurationId, reportIntervalSec, numberOfSamples and samplingIntervalSec are held as
     * strings, so nothing here checks their range or format.
     */
    private String configurationId;
    private String reportIntervalSec;
    private String numberOfSamples;
    private String samplingIntervalSec;
    private boolean discoveryEnabled;
    private int discoveryIntervalMin;
    /**
     * The array given to setInstallationPaths is stored and returned as it is. Changing its
     * elements later changes this object's equality and hash.
     */
    private String[] installationPaths;
    private String installationLogFileName;
    /**
     * Created together with the object and never reassigned. getThrottlingParams hands out this
     * same instance, so throttling is configured by mutating it.
     */
    private InstallationThrottlingParams throttlingParams = new InstallationThrottlingParams();
    private boolean verifyPeer;
    private boolean verifyHost;

    /**
     * The log-on fields take no part in equals, hashCode or toString, so the password never
     * appears in the string form.
     */
    private String logOnAccount;
    private String connectorLogOnUser;
    private SecureString connectorLogOnPassword;

    public InstallationParams(OsFamily osFamily) {
        this.osFamily = osFamily;
    }

    public String getPrimaryServerUrl() {
        return primaryServerUrl;
    }

    public String getFallbackServerUrl() {
        return fallbackServerUrl;    
    }

    public InstallationParams setFallbackServerUrl(String fallbackServerUrl) {
        this.fallbackServerUrl = fallbackServerUrl;
        return this;
    }

    public InstallationParams setPrimaryServerUrl(String primaryServerUrl) {
        this.primaryServerUrl = primaryServerUrl;
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    public InstallationParams setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public String[] getInstallationPaths() {
        return installationPaths;
    }

    /**
     * Because this is varargs, calling it with no arguments stores an empty array, while an
     * explicit null array stores null.
     */
    public InstallationParams setInstallationPaths(String... installationPaths) {
        this.installationPaths = installationPaths;
        return this;
    }

    public String getInstallationLogFileName() {
        return installationLogFileName;
    }

    public InstallationParams setInstallationLogFileName(String installationLogFileName) {
        this.installationLogFileName = installationLogFileName;
        return this;
    }

    public InstallationThrottlingParams getThrottlingParams() {
        return throttlingParams;
    }

    public OsFamily getOsFamily() {
        return osFamily;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public InstallationParams setConfigurationId(String configurationId) {
        this.configurationId = configurationId;
        return this;
    }

    public String getReportIntervalSec() {
        return reportIntervalSec;
    }

    public InstallationParams setReportIntervalSec(String reportIntervalSec) {
        this.reportIntervalSec = reportIntervalSec;
        return this;
    }

    public String getNumberOfSamples() {
        return numberOfSamples;
    }

    public InstallationParams setNumberOfSamples(String numberOfSamples) {
        this.numberOfSamples = numberOfSamples;
        return this;
    }

    public String getSamplingIntervalSec() {
        return samplingIntervalSec;
    }

    public InstallationParams setSamplingIntervalSec(String samplingIntervalSec) {
        this.samplingIntervalSec = samplingIntervalSec;
        return this;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public InstallationParams setDiscoveryEnabled(boolean discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
        return this;
    }

    public int getDiscoveryIntervalMin() {
        return discoveryIntervalMin;
    }

    public InstallationParams setDiscoveryIntervalMin(int discoveryIntervalMin) {
        this.discoveryIntervalMin = discoveryIntervalMin;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InstallationParams)) return false;
        InstallationParams that = (InstallationParams) o;
        // Paths are compared by content through deepEquals, so two instances whose separate arrays
        // hold equal paths are equal. The boolean and int fields are autoboxed, and Objects.equals
        // compares their values.
        return Objects.equals(osFamily, that.osFamily) &&
                Objects.equals(primaryServerUrl, that.primaryServerUrl) &&
                Objects.equals(fallbackServerUrl, that.fallbackServerUrl) &&
                Objects.equals(serverId, that.serverId) &&
                Objects.equals(configurationId, that.configurationId) &&
                Objects.deepEquals(installationPaths, that.installationPaths) &&
                Objects.equals(installationLogFileName, that.installationLogFileName) &&
                Objects.equals(throttlingParams, that.throttlingParams) &&
                Objects.equals(reportIntervalSec, that.reportIntervalSec) &&
                Objects.equals(numberOfSamples, that.numberOfSamples) &&
                Objects.equals(samplingIntervalSec, that.samplingIntervalSec) &&
                Objects.equals(discoveryEnabled, that.discoveryEnabled) &&
                Objects.equals(discoveryIntervalMin, that.discoveryIntervalMin);
    }

    public boolean isVerifyPeer() {
        return verifyPeer;
    }

    public InstallationParams setVerifyPeer(boolean verifyPeer) {
        this.verifyPeer = verifyPeer;
        return this;
    }

    public boolean isVerifyHost() {
        return verifyHost;
    }

    public InstallationParams setVerifyHost(boolean verifyHost) {
        this.verifyHost = verifyHost;
        return this;
    }

    /**
     * setLogOnAccount must have been called first, because a null account makes this throw
     * NullPointerException. The match is exact and case-sensitive, so "system" gives false.
     */
    public boolean isSystemLogOnAccount() {
        return logOnAccount.equals("System");
    }

    public InstallationParams setLogOnAccount(String logOnAccount) {
        this.logOnAccount = logOnAccount;
        return this;
    }

    public InstallationParams setConnectorLogOnUser(String connectorLogOnUser) {
        this.connectorLogOnUser = connectorLogOnUser;
        return this;
    }

    public InstallationParams setConnectorLogOnPassword(SecureString connectorLogOnPassword) {
        this.connectorLogOnPassword = connectorLogOnPassword;
        return this;
    }

    public String getLogOnAccount() {
        return logOnAccount;
    }

    public String getConnectorLogOnUser() {
        return connectorLogOnUser;
    }

    public SecureString getConnectorLogOnPassword() {
        return connectorLogOnPassword;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode goes in as a single element, so the hash follows the paths' contents and
        // stays consistent with deepEquals in equals.
        return Objects.hash(osFamily, primaryServerUrl, fallbackServerUrl, serverId, configurationId,
                Arrays.hashCode(installationPaths),
                installationLogFileName, throttlingParams, reportIntervalSec, numberOfSamples,
                samplingIntervalSec, discoveryEnabled, discoveryIntervalMin);
    }

    @Override
    public String toString() {
        // The interval and sample-count strings print without quotes, unlike the other string
        // fields.
        return "InstallationParams{" +
                "osFamily=" + osFamily +
                ", primaryServerUrl='" + primaryServerUrl + '\'' +
                ", fallbackServerUrl='" + fallbackServerUrl + '\'' +
                ", serverId='" + serverId + '\'' +
                ", configurationId='" + configurationId + '\'' +
                ", installationPaths=" + Arrays.toString(installationPaths) +
                ", installationLogFileName='" + installationLogFileName + '\'' +
                ", throttlingParams=" + throttlingParams +
                ", reportIntervalSec=" + reportIntervalSec +
                ", numberOfSamples=" + numberOfSamples +
                ", samplingIntervalSec=" + samplingIntervalSec +
                ", discoveryIntervalMin=" + discoveryIntervalMin +
                ", discoveryEnabled=" + discoveryEnabled +
                '}';
    }
}
