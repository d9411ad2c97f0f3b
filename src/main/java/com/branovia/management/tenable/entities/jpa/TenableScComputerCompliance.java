/*
 * Persists one compliance summary per row in TENABLE_SC_COMPUTER_COMPLIANCE: a score, counts for
 * five severity levels and a total. The id comes from a database sequence, and the other columns
 * are plain boxed values set through fluent setters that return this. Any field may be null,
 * because no column is marked non-nullable and no setter checks its argument.
 */
package com.branovia.management.tenable.entities.jpa;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * allocationSize 50 makes the provider reserve ids in blocks of 50, so gaps between stored ids are
 * expected, and the sequence's increment in the schema has to agree with 50.
 */
@Entity
@Table(name = "TENABLE_SC_COMPUTER_COMPLIANCE")
@SequenceGenerator(name = "TENABLE_SC_COMPUTER_COMPLIANCE_SEQ", allocationSize = 50)
public class TenableScComputerCompliance extends BaseEntity {
    /**
     * This stays null until the entity is persisted, and then the provider fills it from the
     * sequence declared on the class.
     */
    @Id
    @GeneratedValue(generator = "TENABLE_SC_COMPUTER_COMPLIANCE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;
    /**
     * The score and the counts below are boxed types, so each column can hold NULL and each getter
     * can return null.
     */
    @Column(name = "SCORE")
    private Float score;
    @Column(name = "SEVERITY_CRITICAL")
    private Integer severityCritical;
    @Column(name = "SEVERITY_HIGH")
    private Integer severityHigh;
    @Column(name = "SEVERITY_INFO")
    private Integer severityInfo;
    @Column(name = "SEVERITY_LOW")
    private Integer severityLow;
    @Column(name = "SEVERITY_MEDIUM")
    private Integer severityMedium;
    /**
     * This is set on its own: no code here derives it from the five severity counts, so counts 1,
     * 2, 3, 4 and 5 can be stored with any total, not just 15.
     */
    @Column(name = "TOTAL")
    private Integer total;

    public Long getId() {
        return id;
    }

    public TenableScComputerCompliance setId(Long id) {
        this.id = id;
        return this;
    }

    public Float getScore() {
        return score;
    }

    public TenableScComputerCompliance setScore(Float score) {
        this.score = score;
        return this;
    }

    public Integer getSeverityCritical() {
        return severityCritical;
    }

    public TenableScComputerCompliance setSeverityCritical(Integer severityCritical) {
        this.severityCritical = severityCritical;
        return this;
    }

    public Integer getSeverityHigh() {
        return severityHigh;
    }

    public TenableScComputerCompliance setSeverityHigh(Integer severityHigh) {
        this.severityHigh = severityHigh;
        return this;
    }

    public Integer getSeverityInfo() {
        return severityInfo;
    }

    public TenableScComputerCompliance setSeverityInfo(Integer severityInfo) {
        this.severityInfo = severityInfo;
        return this;
    }

    public Integer getSeverityLow() {
        return severityLow;
    }

    public TenableScComputerCompliance setSeverityLow(Integer severityLow) {
        this.severityLow = severityLow;
        return this;
    }

    public Integer getSeverityMedium() {
        return severityMedium;
    }

    public TenableScComputerCompliance setSeverityMedium(Integer severityMedium) {
        this.severityMedium = severityMedium;
        return this;
    }

    public Integer getTotal() {
        return total;
    }

    public TenableScComputerCompliance setTotal(Integer total) {
        this.total = total;
        return this;
    }

    /**
     * Lists only the fields declared in this class, so none of BaseEntity's state appears, and
     * unset values print as null.
     */
    @Override
    public String toString() {
        return "TenableScComputerCompliance{" +
                "id=" + id +
                ", score=" + score +
                ", severityCritical=" + severityCritical +
                ", severityHigh=" + severityHigh +
                ", severityInfo=" + severityInfo +
                ", severityLow=" + severityLow +
                ", severityMedium=" + severityMedium +
                ", total=" + total +
                '}';
    }
}
