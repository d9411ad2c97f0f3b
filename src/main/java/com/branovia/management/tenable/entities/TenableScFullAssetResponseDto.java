/*
 * Holds one asset record as Jackson reads it from JSON: host address and names, an OS CPE string,
 * a score and per-severity counts, and a nested repository object. Every counter and score is kept
 * as raw text and is never parsed here. The two @JsonIgnore fields, totalNum and os, are neither
 * filled from nor written to JSON, so they stay null until caller code sets them. Each setter
 * returns this, so values can be set in one chained expression.
 */
package com.branovia.management.tenable.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TenableScFullAssetResponseDto {

    @JsonProperty("ip")
    private String ip;

    @JsonProperty("netbiosName")
    private String netbiosName;

    @JsonProperty("dnsName")
    private String dnsName;

    @JsonProperty("osCPE")
    private String osCPE;

    /**
     * Score arrives and stays as a String, so any numeric comparison needs the caller to parse it;
     * a null or non-numeric value is passed through untouched.
     */
    @JsonProperty("score")
    private String score;

    /**
     * Raw total as text. Nothing in this class copies it into totalNum below, so the two can
     * differ.
     */
    @JsonProperty("total")
    private String total;

    @JsonProperty("severityLow")
    private String severityLow;

    @JsonProperty("severityMedium")
    private String severityMedium;

    @JsonProperty("severityInfo")
    private String severityInfo;

    @JsonProperty("severityHigh")
    private String severityHigh;

    @JsonProperty("severityCritical")
    private String severityCritical;

    @JsonProperty("repository")
    private TenableScRepositoryResponseDto repository;

    /**
     * Numeric total, excluded from JSON reading and writing; it is null unless set through
     * setTotalNum.
     */
    @JsonIgnore
    private Integer totalNum;

    /**
     * Excluded from JSON, so it is separate from osCPE and holds only what caller code stores in
     * it.
     */
    @JsonIgnore
    private String os;

    public String getIp() {
        return ip;
    }

    /**
     * Fluent setter that stores the value and returns this, e.g. new
     * TenableScFullAssetResponseDto().setIp(ip).setDnsName(name).
     */
    public TenableScFullAssetResponseDto setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public String getNetbiosName() {
        return netbiosName;
    }

    public TenableScFullAssetResponseDto setNetbiosName(String netbiosName) {
        this.netbiosName = netbiosName;
        return this;
    }

    public String getDnsName() {
        return dnsName;
    }

    public TenableScFullAssetResponseDto setDnsName(String dnsName) {
        this.dnsName = dnsName;
        return this;
    }

    public String getOsCPE() {
        return osCPE;
    }

    public TenableScFullAssetResponseDto setOsCPE(String osCPE) {
        this.osCPE = osCPE;
        return this;
    }

    public String getScore() {
        return score;
    }

    public TenableScFullAssetResponseDto setScore(String score) {
        this.score = score;
        return this;
    }

    public String getTotal() {
        return total;
    }

    public TenableScFullAssetResponseDto setTotal(String total) {
        this.total = total;
        return this;
    }

    public String getSeverityLow() {
        return severityLow;
    }

    public TenableScFullAssetResponseDto setSeverityLow(String severityLow) {
        this.severityLow = severityLow;
        return this;
    }

    public String getSeverityMedium() {
        return severityMedium;
    }

    public TenableScFullAssetResponseDto setSeverityMedium(String severityMedium) {
        this.severityMedium = severityMedium;
        return this;
    }

    public String getSeverityInfo() {
        return severityInfo;
    }

    public TenableScFullAssetResponseDto setSeverityInfo(String severityInfo) {
        this.severityInfo = severityInfo;
        return this;
    }

    public String getSeverityHigh() {
        return severityHigh;
    }

    public TenableScFullAssetResponseDto setSeverityHigh(String severityHigh) {
        this.severityHigh = severityHigh;
        return this;
    }

    public String getSeverityCritical() {
        return severityCritical;
    }

    public TenableScFullAssetResponseDto setSeverityCritical(String severityCritical) {
        this.severityCritical = severityCritical;
        return this;
    }

    public Integer getTotalNum() {
        return totalNum;
    }

    public TenableScFullAssetResponseDto setTotalNum(Integer totalNum) {
        this.totalNum = totalNum;
        return this;
    }

    /**
     * Returns the nested repository object, which is null when the JSON had no repository field.
     */
    public TenableScRepositoryResponseDto getRepository() {
        return repository;
    }

    public TenableScFullAssetResponseDto setRepository(TenableScRepositoryResponseDto repository) {
        this.repository = repository;
        return this;
    }

    public String getOs() {
        return os;
    }

    public TenableScFullAssetResponseDto setOs(String os) {
        this.os = os;
        return this;
    }
}
