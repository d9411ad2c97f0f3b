/*
 * Holds one asset as Jackson decodes it from JSON: its numeric id, address, host name, risk score,
 * operating system text, fingerprint and vulnerability counts. Unknown JSON keys are skipped when
 * reading, and null reference fields are left out when writing. The JSON key "vulnerabilities"
 * binds to the nested AssetVulnerabilitiesCount, since the Java field carries a different name.
 */
package com.branovia.management.nexpose.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Asset {
    /**
     * id and riskScore are primitives, so each reads as 0 when its key is absent, and NON_NULL
     * never drops them because they cannot be null.
     */
    private long id;
    private String ip;
    private String hostName;
    private float riskScore;
    private String os;

    private NexposeOSFingerprint osFingerprint;

    @JsonProperty("vulnerabilities")
    private AssetVulnerabilitiesCount assetVulnerabilitiesCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public float getRiskScore() {
        return riskScore;
    }

    public void setRiskScore(float riskScore) {
        this.riskScore = riskScore;
    }

    public AssetVulnerabilitiesCount getAssetVulnerabilitiesCount() {
        return assetVulnerabilitiesCount;
    }

    public void setAssetVulnerabilitiesCount(AssetVulnerabilitiesCount assetVulnerabilitiesCount) {
        this.assetVulnerabilitiesCount = assetVulnerabilitiesCount;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsFingerprint(NexposeOSFingerprint osFingerprint) {
        this.osFingerprint = osFingerprint;
    }

    public NexposeOSFingerprint getOsFingerprint() {
        return osFingerprint;
    }
}
