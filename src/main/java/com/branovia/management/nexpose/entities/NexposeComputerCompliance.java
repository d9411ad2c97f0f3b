/*
 * JPA entity that persists one risk score and six vulnerability counters in table
 * NEXPOSE_COMPUTER_COMPLIANCE. The columns mirror the counts in AssetVulnerabilitiesCount. Its
 * setters return the instance, so a row can be filled in one chained expression. Ids are normally
 * assigned by the sequence generator on persist, and setId also lets one be set directly. The
 * counter columns are Integer, so they can hold NULL, but each starts at 0.
 */
package com.branovia.management.nexpose.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "NEXPOSE_COMPUTER_COMPLIANCE")
@SequenceGenerator(name = "NEXPOSE_COMPUTER_COMPLIANCE_SEQ", allocationSize = 500)
public class NexposeComputerCompliance {

    @Id
    @GeneratedValue(generator = "NEXPOSE_COMPUTER_COMPLIANCE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * This is a primitive float, so it is written as 0.0 when it was never set.
     */
    @Column(name = "NEXPOSE_RISK")
    private float nexposeRiskScore;

    /**
     * Each counter starts at 0, so a new row stores 0 rather than NULL unless a setter is given
     * null explicitly.
     */
    @Column(name = "NEXPOSE_TOTAL")
    private Integer nexposeTotal = 0;

    @Column(name = "NEXPOSE_SEVERE")
    private Integer nexposeSevere = 0;

    @Column(name = "NEXPOSE_CRITICAL")
    private Integer nexposeCritical = 0;

    @Column(name = "NEXPOSE_EXPLOITS")
    private Integer nexposeExploits = 0;

    @Column(name = "NEXPOSE_MODERATE")
    private Integer nexposeModerate = 0;

    @Column(name = "NEXPOSE_MALWAREKITS")
    private Integer nexposeMalwareKits = 0;

    /**
     * Returns this so calls chain, for example new
     * NexposeComputerCompliance().setNexposeRiskScore(4.5f).setNexposeTotal(3).
     */
    public NexposeComputerCompliance setId(Long id) {
        this.id = id;
        return this;
    }

    public float getNexposeRiskScore() {
        return nexposeRiskScore;
    }

    public NexposeComputerCompliance setNexposeRiskScore(float nexposeRiskScore) {
        this.nexposeRiskScore = nexposeRiskScore;
        return this;
    }

    public Integer getNexposeTotal() {
        return nexposeTotal;
    }

    public NexposeComputerCompliance setNexposeTotal(Integer nexposeTotal) {
        this.nexposeTotal = nexposeTotal;
        return this;
    }

    public Integer getNexposeSevere() {
        return nexposeSevere;
    }

    public NexposeComputerCompliance setNexposeSevere(Integer nexposeSevere) {
        this.nexposeSevere = nexposeSevere;
        return this;
    }

    public Integer getNexposeCritical() {
        return nexposeCritical;
    }

    public NexposeComputerCompliance setNexposeCritical(Integer nexposeCritical) {
        this.nexposeCritical = nexposeCritical;
        return this;
    }

    public Integer getNexposeExploits() {
        return nexposeExploits;
    }

    public NexposeComputerCompliance setNexposeExploits(Integer nexposeExploits) {
        this.nexposeExploits = nexposeExploits;
        return this;
    }

    public Integer getNexposeModerate() {
        return nexposeModerate;
    }

    public NexposeComputerCompliance setNexposeModerate(Integer nexposeModerate) {
        this.nexposeModerate = nexposeModerate;
        return this;
    }

    public Integer getNexposeMalwareKits() {
        return nexposeMalwareKits;
    }

    public NexposeComputerCompliance setNexposeMalwareKits(Integer nexposeMalwareKits) {
        this.nexposeMalwareKits = nexposeMalwareKits;
        return this;
    }
}
