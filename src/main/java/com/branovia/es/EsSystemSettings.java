/*
 * Mutable set of execution server settings filled through setters: worker and per-host concurrency
 * counts, polling and disconnect timings, core server URL, connector paths and install arguments,
 * per-resource constraint limits and discovery data. Three setters return this so they can be
 * chained; the rest return nothing. The constraint map is stored and returned as given, so changes
 * made through that reference alter these settings directly.
 */
package com.branovia.es;

import com.branovia.es.contraints.ResourcesTypes;

import java.util.Map;

public class EsSystemSettings {

    /**
     * Primitive, so it reads 0 until set, as does concurrentOperationsPerHost.
     */
    private int consumerSize;
    private int concurrentOperationsPerHost;
    /**
     * Boxed so it can stay null when no interval is set; the unit is seconds, while
     * disconnectedTimeMs is in milliseconds.
     */
    private Long periodicStatusPollingInSecs;
    private Long disconnectedTimeMs;
    private String coreServerUrl;
    private String standaloneLinuxConnectorPath;
    private String standaloneWindowsConnectorPath;
    /**
     * Limit value per resource, keyed by ResourcesTypes objects whose keys are the strings defined
     * in that interface.
     */
    private Map<ResourcesTypes, Integer> constraints;
    private String vlinkINstallCommandArgs;
    private String discoveryContent;
    private String discoveryVersion;


    private ConnectorCommunication connectorCommunication;

    /**
     * Three connector communication modes; the field stays null until setConnectorCommunication is
     * called.
     */
    public static enum ConnectorCommunication {
        ENABLED, DISABLED, FOR_CONNECT_ONLY
    }

    @Override
    public String toString() {
        // Prints only the counts, URL, constraints and communication mode; timings, connector
        // paths, install arguments and discovery data are left out.
        return "EsSystemSettings [consumerSize=" + consumerSize + ", concurrentOperationsPerHost="
                + concurrentOperationsPerHost + ", coreServerUrl=" + coreServerUrl + ", constraints=" + constraints
                + ", connectorCommunication=" + connectorCommunication + "]";
    }

    public ConnectorCommunication getConnectorCommunication() {
        return connectorCommunication;
    }

    public Long getDisconnectedTimeMs() {
        return disconnectedTimeMs;
    }

    /**
     * Returns this so the call can be chained with setDiscoveryContent and setDiscoveryVersion.
     */
    public EsSystemSettings setDisconnectedTimeMs(Long disconnectedTimeMs) {
        this.disconnectedTimeMs = disconnectedTimeMs;
        return this;
    }

    public void setConnectorCommunication(ConnectorCommunication connectorCommunication) {
        this.connectorCommunication = connectorCommunication;
    }

    public int getConsumerSize() {
        return consumerSize;
    }

    public void setConsumerSize(int consumerSize) {
        this.consumerSize = consumerSize;
    }

    public int getConcurrentOperationsPerHost() {
        return concurrentOperationsPerHost;
    }

    public void setConcurrentOperationsPerHost(int concurrentOperationsPerHost) {
        this.concurrentOperationsPerHost = concurrentOperationsPerHost;
    }

    public Map<ResourcesTypes, Integer> getConstraints() {
        return constraints;
    }

    public void setConstraints(Map<ResourcesTypes, Integer> constraints) {
        this.constraints = constraints;
    }

    public String getCoreServerUrl() {
        return coreServerUrl;
    }

    public void setCoreServerUrl(String coreServerUrl) {
        this.coreServerUrl = coreServerUrl;
    }

    public void setStandaloneLinuxConnectorPath(String standaloneLinuxConnectorPath) {
        this.standaloneLinuxConnectorPath = standaloneLinuxConnectorPath;
    }

    public String getStandaloneLinuxConnectorPath() {
        return standaloneLinuxConnectorPath;
    }

    public String getStandaloneWindowsConnectorPath() {
        return standaloneWindowsConnectorPath;
    }

    public void setStandaloneWindowsConnectorPath(String standaloneWindowsConnectorPath) {
        this.standaloneWindowsConnectorPath = standaloneWindowsConnectorPath;
    }

    public String getVlinkInstallCommandArgs() {
        return vlinkINstallCommandArgs;
    }

    /**
     * Writes vlinkINstallCommandArgs, the same field getVlinkInstallCommandArgs reads.
     */
    public void setVlinkInstallCommandArgs(String vlinkInstallCommandRags) {
        this.vlinkINstallCommandArgs = vlinkInstallCommandRags;
    }

    public Long getPeriodicStatusPollingInSecs() {
        return periodicStatusPollingInSecs;
    }

    public void setPeriodicStatusPollingInSecs(Long periodicStatusPollingInSecs) {
        this.periodicStatusPollingInSecs = periodicStatusPollingInSecs;
    }

    public String getDiscoveryContent() {
        return discoveryContent;
    }

    public EsSystemSettings setDiscoveryContent(String discoveryContent) {
        this.discoveryContent = discoveryContent;
        return this;
    }

    public String getDiscoveryVersion() {
        return discoveryVersion;
    }

    public EsSystemSettings setDiscoveryVersion(String discoveryVersion) {
        this.discoveryVersion = discoveryVersion;
        return this;
    }

}
