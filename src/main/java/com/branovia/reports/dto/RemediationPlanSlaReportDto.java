/*
 * Holds one row of a remediation-plan SLA report as a mutable bean whose setters each return the
 * same instance, so a row can be filled in one chained expression. Identity rests on rpId alone:
 * equals, hashCode and compareTo read only that field. Sorting therefore orders rows by id, and
 * hash-based collections treat two rows with the same id as one, whatever their other fields hold.
 */
package com.branovia.reports.dto;

import java.util.Date;
import java.util.Objects;

public class RemediationPlanSlaReportDto implements Comparable<RemediationPlanSlaReportDto>{


    /**
     * Key for equality, hashing and ordering. A null value works in equals and hashCode, but makes
     * compareTo throw NullPointerException when it is on either side.
     */
    private Long rpId;

    private String rpName;

    private String rpDesc;

    private String rpStatus;

    private boolean emergency;

    private Date creationTime;

    private Date activationTime;

    private Date approvalTime;

    private Date deletionTime;

    private Date slaStartDate;

    private Date slaEndDate;

    /**
     * These counts are boxed, so each may be null when unset, unlike the boolean flags, which
     * default to false.
     */
    private Integer applicableEps;

    private Integer slaEndCompliantEPs;

    private Integer compliantEps;

    private boolean waitingForApproval;

    @Override
    public int compareTo(RemediationPlanSlaReportDto o) {
        // Long.compareTo gives ascending numeric order, so ids 7 and 12 sort 7 before 12.
        return rpId.compareTo(o.rpId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance with the same
        // id is never equal to this one, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        RemediationPlanSlaReportDto that = (RemediationPlanSlaReportDto) o;
        return Objects.equals(rpId, that.rpId);
    }

    @Override
    public int hashCode() {
        // Hashes the one field that equals compares, so rows with equal ids share a hash code.
        return Objects.hash(rpId);
    }

    public Long getRpId() {
        return rpId;
    }

    /**
     * Set the id before adding a row to a HashSet or TreeSet, since changing it afterwards moves
     * the row's hash and sort position.
     */
    public RemediationPlanSlaReportDto setRpId(Long rpId) {
        this.rpId = rpId;
        return this;
    }

    public String getRpName() {
        return rpName;
    }

    public RemediationPlanSlaReportDto setRpName(String rpName) {
        this.rpName = rpName;
        return this;
    }

    public String getRpDesc() {
        return rpDesc;
    }

    public RemediationPlanSlaReportDto setRpDesc(String rpDesc) {
        this.rpDesc = rpDesc;
        return this;
    }

    public String getRpStatus() {
        return rpStatus;
    }

    public RemediationPlanSlaReportDto setRpStatus(String rpStatus) {
        this.rpStatus = rpStatus;
        return this;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public RemediationPlanSlaReportDto setEmergency(boolean emergency) {
        this.emergency = emergency;
        return this;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    /**
     * Stores the given Date reference itself, so later changes to that Date object show through
     * getCreationTime. Every Date setter here behaves the same way.
     */
    public RemediationPlanSlaReportDto setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public RemediationPlanSlaReportDto setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
        return this;
    }

    public Date getApprovalTime() {
        return approvalTime;
    }

    public RemediationPlanSlaReportDto setApprovalTime(Date approvalTime) {
        this.approvalTime = approvalTime;
        return this;
    }

    public Date getSlaStartDate() {
        return slaStartDate;
    }

    public RemediationPlanSlaReportDto setSlaStartDate(Date slaStartDate) {
        this.slaStartDate = slaStartDate;
        return this;
    }

    public Date getSlaEndDate() {
        return slaEndDate;
    }

    public RemediationPlanSlaReportDto setSlaEndDate(Date slaEndDate) {
        this.slaEndDate = slaEndDate;
        return this;
    }

    public Integer getApplicableEps() {
        return applicableEps;
    }

    public RemediationPlanSlaReportDto setApplicableEps(Integer applicableEps) {
        this.applicableEps = applicableEps;
        return this;
    }

    public Integer getSlaEndCompliantEPs() {
        return slaEndCompliantEPs;
    }

    public RemediationPlanSlaReportDto setSlaEndCompliantEPs(Integer slaEndCompliantEPs) {
        this.slaEndCompliantEPs = slaEndCompliantEPs;
        return this;
    }

    public Integer getCompliantEps() {
        return compliantEps;
    }

    public RemediationPlanSlaReportDto setCompliantEps(Integer compliantEps) {
        this.compliantEps = compliantEps;
        return this;
    }

    public RemediationPlanSlaReportDto setWaitingForApproval(boolean waitingForApproval) {
        this.waitingForApproval = waitingForApproval;
        return this;
    }

    public boolean isWaitingForApproval() {
        return waitingForApproval;
    }

    public RemediationPlanSlaReportDto setDeletionTime(Date deletionTime) {
        this.deletionTime = deletionTime;
        return this;
    }

    public Date getDeletionTime(){
        return deletionTime;
    }
}
