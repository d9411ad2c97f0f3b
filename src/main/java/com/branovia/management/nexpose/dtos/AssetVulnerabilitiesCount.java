/*
 * Holds the six per-asset vulnerability counters that Asset receives under its "vulnerabilities"
 * JSON key. Every field is an int, so an absent key reads as 0 and the NON_NULL rule never removes
 * a counter. Unknown keys are ignored on reading, so extra counters in the JSON do not cause an
 * error.
 */
package com.branovia.management.nexpose.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetVulnerabilitiesCount {
    private int critical;
    private int exploits;
    private int malwareKits;
    private int moderate;
    private int severe;
    /**
     * Kept exactly as received; nothing here checks it against the critical, severe and moderate
     * counts.
     */
    private int total;

    public int getCritical() {
        return critical;
    }

    public void setCritical(int critical) {
        this.critical = critical;
    }

    public int getExploits() {
        return exploits;
    }

    public void setExploits(int exploits) {
        this.exploits = exploits;
    }

    public int getMalwareKits() {
        return malwareKits;
    }

    public void setMalwareKits(int malwareKits) {
        this.malwareKits = malwareKits;
    }

    public int getModerate() {
        return moderate;
    }

    public void setModerate(int moderate) {
        this.moderate = moderate;
    }

    public int getSevere() {
        return severe;
    }

    public void setSevere(int severe) {
        this.severe = severe;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public String toString() {
        // Prints every counter for logging, for example AssetVulnerabilitiesCount{critical=2,
        // exploits=0, malwareKits=0, moderate=4, severe=1, total=7}.
        return "AssetVulnerabilitiesCount{" +
                "critical=" + critical +
                ", exploits=" + exploits +
                ", malwareKits=" + malwareKits +
                ", moderate=" + moderate +
                ", severe=" + severe +
                ", total=" + total +
                '}';
    }
}
