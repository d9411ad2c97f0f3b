/*
 * Holds one plugin finding as Jackson reads it from JSON: plugin identity, synopsis, description
 * and solution text, several scores, CVE and cross-reference text, and the host it was seen on
 * through ip and dnsName. Severity and family come in as nested objects bound to their own DTO
 * types, while every score stays a raw String. The class only stores values and does no parsing or
 * checking. Each setter returns this for chaining.
 */
package com.branovia.management.tenable.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TenableScFullPluginResponseDto {

    /**
     * Plugin identifier kept as text, so comparisons and lookups elsewhere must treat it as a
     * string rather than a number.
     */
    @JsonProperty("pluginID")
    private String pluginID;

    @JsonProperty("pluginName")
    private String pluginName;

    /**
     * Separate from pluginName: both JSON keys bind independently, and either may be null when it
     * is absent from the payload.
     */
    @JsonProperty("name")
    private String name;

    /**
     * Nested object rather than a flat value, so reading a severity level needs a null check on
     * this field first.
     */
    @JsonProperty("severity")
    private TenableScSeverityResponseDto severity;

    /**
     * Kept as the raw string from the payload; no boolean conversion happens here.
     */
    @JsonProperty("exploitAvailable")
    private String exploitAvailable;

    @JsonProperty("synopsis")
    private String synopsis;

    @JsonProperty("description")
    private String description;

    @JsonProperty("solution")
    private String solution;

    @JsonProperty("riskFactor")
    private String riskFactor;

    /**
     * This and the score fields below are all Strings, so an empty or non-numeric value is stored
     * as received and any arithmetic needs parsing by the caller.
     */
    @JsonProperty("vprScore")
    private String vprScore;

    @JsonProperty("baseScore")
    private String baseScore;

    @JsonProperty("temporalScore")
    private String temporalScore;

    @JsonProperty("cvssV3BaseScore")
    private String cvssV3BaseScore;

    @JsonProperty("cvssV3TemporalScore")
    private String cvssV3TemporalScore;

    /**
     * CVE and cross-reference data are single strings; this class does not split them into
     * separate entries.
     */
    @JsonProperty("cve")
    private String cve;

    @JsonProperty("xref")
    private String xref;

    @JsonProperty("pluginInfo")
    private String pluginInfo;

    /**
     * Family binds to its own nested DTO type, which is distinct from the enum that the persisted
     * plugin entity uses.
     */
    @JsonProperty("family")
    private TenableScFamilyResponseDto family;

    /**
     * Host fields make each record carry one address and DNS name alongside the plugin data.
     */
    @JsonProperty("ip")
    private String ip;

    @JsonProperty("dnsName")
    private String dnsName;

    public String getPluginID() {
        return pluginID;
    }

    /**
     * Fluent setter that assigns the value and returns this, so several fields can be set in one
     * expression.
     */
    public TenableScFullPluginResponseDto setPluginID(String pluginID) {
        this.pluginID = pluginID;
        return this;
    }

    public String getPluginName() {
        return pluginName;
    }

    public TenableScFullPluginResponseDto setPluginName(String pluginName) {
        this.pluginName = pluginName;
        return this;
    }

    public TenableScSeverityResponseDto getSeverity() {
        return severity;
    }

    public TenableScFullPluginResponseDto setSeverity(TenableScSeverityResponseDto severity) {
        this.severity = severity;
        return this;
    }

    public String getExploitAvailable() {
        return exploitAvailable;
    }

    public TenableScFullPluginResponseDto setExploitAvailable(String exploitAvailable) {
        this.exploitAvailable = exploitAvailable;
        return this;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public TenableScFullPluginResponseDto setSynopsis(String synopsis) {
        this.synopsis = synopsis;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TenableScFullPluginResponseDto setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getSolution() {
        return solution;
    }

    public TenableScFullPluginResponseDto setSolution(String solution) {
        this.solution = solution;
        return this;
    }

    public String getRiskFactor() {
        return riskFactor;
    }

    public TenableScFullPluginResponseDto setRiskFactor(String riskFactor) {
        this.riskFactor = riskFactor;
        return this;
    }

    public String getVprScore() {
        return vprScore;
    }

    public TenableScFullPluginResponseDto setVprScore(String vprScore) {
        this.vprScore = vprScore;
        return this;
    }

    public String getBaseScore() {
        return baseScore;
    }

    public TenableScFullPluginResponseDto setBaseScore(String baseScore) {
        this.baseScore = baseScore;
        return this;
    }

    public String getTemporalScore() {
        return temporalScore;
    }

    public TenableScFullPluginResponseDto setTemporalScore(String temporalScore) {
        this.temporalScore = temporalScore;
        return this;
    }

    public String getCvssV3BaseScore() {
        return cvssV3BaseScore;
    }

    public TenableScFullPluginResponseDto setCvssV3BaseScore(String cvssV3BaseScore) {
        this.cvssV3BaseScore = cvssV3BaseScore;
        return this;
    }

    public String getCvssV3TemporalScore() {
        return cvssV3TemporalScore;
    }

    public TenableScFullPluginResponseDto setCvssV3TemporalScore(String cvssV3TemporalScore) {
        this.cvssV3TemporalScore = cvssV3TemporalScore;
        return this;
    }

    public String getCve() {
        return cve;
    }

    public TenableScFullPluginResponseDto setCve(String cve) {
        this.cve = cve;
        return this;
    }

    public String getXref() {
        return xref;
    }

    public TenableScFullPluginResponseDto setXref(String xref) {
        this.xref = xref;
        return this;
    }

    public String getPluginInfo() {
        return pluginInfo;
    }

    public TenableScFullPluginResponseDto setPluginInfo(String pluginInfo) {
        this.pluginInfo = pluginInfo;
        return this;
    }

    public String getName() {
        return name;
    }

    public TenableScFullPluginResponseDto setName(String name) {
        this.name = name;
        return this;
    }

    public TenableScFamilyResponseDto getFamily() {
        return family;
    }

    public TenableScFullPluginResponseDto setFamily(TenableScFamilyResponseDto family) {
        this.family = family;
        return this;
    }

    public String getDnsName() {
        return dnsName;
    }

    public TenableScFullPluginResponseDto setDnsName(String dnsName) {
        this.dnsName = dnsName;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public TenableScFullPluginResponseDto setIp(String ip) {
        this.ip = ip;
        return this;
    }
}
