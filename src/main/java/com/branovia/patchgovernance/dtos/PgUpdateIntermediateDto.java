/*
 * Holds one patch update in a richer form: the release date as a Date, the approval state as an
 * ApprovalStatus enum, CVE ids as a Set, and three lists of nested value objects for where the
 * update came from, its state on each computer and its state in each remediation plan. The outer
 * class uses chaining setters that store their arguments by reference. The three nested classes
 * are immutable once built. Their fields are final and set only in the constructor, and each
 * defines equals and hashCode over all its fields, so instances with equal contents compare equal
 * and can be deduplicated in sets or used as map keys.
 */
package com.branovia.patchgovernance.dtos;

import com.branovia.core.agents.dtos.OsAndArchitecture;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.vmanage.server.rest.Entity;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Reference fields start null; managed and visible are primitives and start false.
 */
public class PgUpdateIntermediateDto extends Entity
{
    private Long id;
    private String updateUid;
    private String title;
    private String viewTitle;
    private String category;
    private String severity;
    /**
     * Named score here; a boxed Float, so null means no score was set.
     */
    private Float score;
    /**
     * A java.util.Date, which is mutable. The setter keeps the caller's instance, so changing that
     * Date afterwards changes this field too.
     */
    private Date releaseDate;
    private ApprovalStatus approvalStatus;
    private Boolean supportedInstallation;
    private Boolean supportedRemoval;
    private boolean managed;
    private boolean visible;
    /**
     * Origins, computer statuses and plan statuses are plain Lists, so duplicates are kept unless
     * the caller removes them; the value-based equals below lets a caller do so with a Set.
     */
    private List<Origin> origins;

    private List<CompStatus> computerStatuses;
    private List<RPStatus> remediationPlanStatuses;
    private List<String> kbArticles;
    private List<OsAndArchitecture> os;
    private List<String> products;
    /**
     * A Set, so each CVE id appears at most once, as decided by String.equals.
     */
    private Set<String> cve;

    /**
     * An immutable name and type pair. Two Origins are equal exactly when both strings are equal,
     * nulls included.
     */
    public static class Origin
    {
        private final String name;
        private final String type;


        public Origin(String name, String type)
        {
            this.name = name;
            this.type = type;
        }

        public String getName()
        {
            return name;
        }

        public String getType()
        {
            return type;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o)
            {
                return true;
            }
            // Uses getClass rather than instanceof, so an instance of a subclass never equals an
            // instance of this class, even with the same fields.
            if(o == null || getClass() != o.getClass())
            {
                return false;
            }
            Origin origin = (Origin) o;
            // Objects.equals treats two nulls as equal, so Origin(null, "x") equals another
            // Origin(null, "x").
            return Objects.equals(name, origin.name) &&
                Objects.equals(type, origin.type);
        }

        @Override
        public int hashCode()
        {
            // Objects.hash accepts nulls and combines both fields, keeping hashCode consistent
            // with equals: equal Origins always hash the same.
            return Objects.hash(name,
                type);
        }
    }

    /**
     * The state of this update on one computer, with when its install state and failure state last
     * changed. Every field is final and may be null; there are no setters.
     */
    public static class CompStatus
    {
        private final EndpointUpdateStatus status;
        private final String compName;
        private final Long compId;
        private final String failureReason;
        /**
         * Dates are held by reference and are mutable. Mutating one after the CompStatus is placed
         * in a hash-based collection changes its hashCode, and the entry may no longer be found.
         */
        private final Date lastTimeInstallChanged;
        private final Date lastTimeFailureChanged;

        public CompStatus(EndpointUpdateStatus status, String compName, Long compId, String failureReason,
                          Date lastTimeInstallChanged, Date lastTimeFailureChanged)
        {
            this.status = status;
            this.compName = compName;
            this.compId = compId;
            this.failureReason = failureReason;
            this.lastTimeInstallChanged = lastTimeInstallChanged;
            this.lastTimeFailureChanged = lastTimeFailureChanged;
        }

        public Long getCompId()
        {
            return compId;
        }

        public String getCompName()
        {
            return compName;
        }

        public EndpointUpdateStatus getStatus()
        {
            return status;
        }

        public String getFailureReason()
        {
            return failureReason;
        }

        public Date getLastTimeFailureChanged()
        {
            return lastTimeFailureChanged;
        }

        public Date getLastTimeInstallChanged()
        {
            return lastTimeInstallChanged;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o)
            {
                return true;
            }
            if(o == null || getClass() != o.getClass())
            {
                return false;
            }
            CompStatus that = (CompStatus) o;
            // The enum status is compared with ==, which holds for equal enum constants and also
            // when both are null. The Dates compare by Date.equals, that is by their millisecond
            // value, so two separate Date objects for the same instant still match.
            return status == that.status &&
                Objects.equals(compName, that.compName) &&
                Objects.equals(compId, that.compId) &&
                Objects.equals(failureReason, that.failureReason) &&
                Objects.equals(lastTimeInstallChanged, that.lastTimeInstallChanged) &&
                Objects.equals(lastTimeFailureChanged, that.lastTimeFailureChanged);
        }

        @Override
        public int hashCode()
        {
            // Hashes the same six fields that equals compares, so objects equal under equals share
            // a hash.
            return Objects.hash(status,
                compName, compId,
                failureReason,
                lastTimeInstallChanged,
                lastTimeFailureChanged);
        }
    }

    /**
     * The state of this update within one remediation plan: its approval state there, the plan id,
     * a status string, and per-state counts of computers. It is immutable like the other nested
     * types, and all counts are boxed Integers that may be null.
     */
    public static class RPStatus
    {
        private final ApprovalStatus approvalStatus;
        private final Long rpId;
        private final String rpStatus;
        private final Integer installedCount;
        private final Integer notInstalledCount;
        private final Integer failedCount;
        private final Integer inProgressCount;
        /**
         * Kept separate from notInstalledCount; this class does not add or compare the two.
         */
        private final Integer ignoredNotInstalledCount;

        public RPStatus(ApprovalStatus approvalStatus, Long rpId, String rpStatus,
                        Integer installedCount, Integer notInstalledCount, Integer failedCount, Integer inProgressCount,
                        Integer ignoredNotInstalledCount)
        {
            this.approvalStatus = approvalStatus;
            this.rpId = rpId;
            this.rpStatus = rpStatus;
            this.installedCount = installedCount;
            this.notInstalledCount = notInstalledCount;
            this.failedCount = failedCount;
            this.inProgressCount = inProgressCount;
            this.ignoredNotInstalledCount = ignoredNotInstalledCount;
        }

        public ApprovalStatus getApprovalStatus()
        {
            return approvalStatus;
        }

        public Long getRpId()
        {
            return rpId;
        }

        public String getRpStatus()
        {
            return rpStatus;
        }

        public Integer getInstalledCount()
        {
            return installedCount;
        }

        public Integer getNotInstalledCount()
        {
            return notInstalledCount;
        }

        public Integer getFailedCount()
        {
            return failedCount;
        }

        public Integer getInProgressCount()
        {
            return inProgressCount;
        }

        public Integer getIgnoredNotInstalledCount()
        {
            return ignoredNotInstalledCount;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o)
            {
                return true;
            }
            if(o == null || getClass() != o.getClass())
            {
                return false;
            }
            RPStatus rpStatus1 = (RPStatus) o;
            // All eight fields must match. For example, two RPStatus values for the same plan that
            // differ only in failedCount (3 vs 4) are not equal, and both stay in a Set.
            return approvalStatus == rpStatus1.approvalStatus &&
                Objects.equals(rpId, rpStatus1.rpId) &&
                Objects.equals(rpStatus, rpStatus1.rpStatus) &&
                Objects.equals(installedCount, rpStatus1.installedCount) &&
                Objects.equals(notInstalledCount, rpStatus1.notInstalledCount) &&
                Objects.equals(failedCount, rpStatus1.failedCount) &&
                Objects.equals(inProgressCount, rpStatus1.inProgressCount) &&
                Objects.equals(ignoredNotInstalledCount, rpStatus1.ignoredNotInstalledCount);
        }

        @Override
        public int hashCode()
        {
            // Covers the same eight fields as equals, so the equals and hashCode contract holds.
            return Objects.hash(approvalStatus,
                rpId, rpStatus,
                installedCount, notInstalledCount,
                failedCount, inProgressCount,
                ignoredNotInstalledCount);
        }
    }

    public Long getId() { return id; }
    public PgUpdateIntermediateDto setId(Long id) { this.id = id; return this; }
    public String getUpdateUid() { return updateUid; }
    public PgUpdateIntermediateDto setUpdateUid(String updateUid) { this.updateUid = updateUid; return this; }
    public String getTitle() { return title; }
    public PgUpdateIntermediateDto setTitle(String title) { this.title = title; return this; }
    public String getViewTitle() { return viewTitle; }
    public PgUpdateIntermediateDto setViewTitle(String viewTitle) { this.viewTitle = viewTitle; return this; }
    public List<String> getKbArticles() { return kbArticles; }
    public PgUpdateIntermediateDto setKbArticles(List<String> kbArticles) { this.kbArticles = kbArticles; return this; }
    public List<OsAndArchitecture> getOs() { return os; }
    public PgUpdateIntermediateDto setOs(List<OsAndArchitecture> os) { this.os = os; return this; }
    public String getCategory() { return category; }
    public PgUpdateIntermediateDto setCategory(String category) { this.category = category; return this; }
    public String getSeverity() { return severity; }
    public PgUpdateIntermediateDto setSeverity(String severity) { this.severity = severity; return this;}
    public Float getScore() { return score; }
    public PgUpdateIntermediateDto setScore(Float score) { this.score = score; return this;}
    public Date getReleaseDate() { return releaseDate; }
    public PgUpdateIntermediateDto setReleaseDate(Date releaseDate) { this.releaseDate = releaseDate; return this; }
    public List<String> getProducts() { return products; }
    public PgUpdateIntermediateDto setProducts(List<String> products) { this.products = products; return this; }
    public ApprovalStatus getApprovalStatus() { return approvalStatus; }
    public PgUpdateIntermediateDto setApprovalStatus(ApprovalStatus approvalStatus) { this.approvalStatus = approvalStatus; return this; }
    public Boolean getSupportedInstallation() { return supportedInstallation; }
    public PgUpdateIntermediateDto setSupportedInstallation(Boolean supportedInstallation) { this.supportedInstallation = supportedInstallation; return this; }
    public Boolean getSupportedRemoval() { return supportedRemoval; }
    public PgUpdateIntermediateDto setSupportedRemoval(Boolean supportedRemoval) { this.supportedRemoval = supportedRemoval; return this; }
    public Set<String> getCve() { return cve; }
    public PgUpdateIntermediateDto setCve(Set<String> cve) { this.cve = cve; return this; }
    public boolean isManaged() { return managed; }
    public PgUpdateIntermediateDto setManaged(boolean managed) { this.managed = managed; return this; }

    public boolean isVisible() { return visible; }
    public PgUpdateIntermediateDto setVisible(boolean visible) { this.visible = visible; return this; }

    /**
     * Returns the stored list itself, not a copy; it is null until setOrigins is called.
     */
    public List<Origin> getOrigins()
    {
        return origins;
    }

    public PgUpdateIntermediateDto setOrigins(List<Origin> origins)
    {
        this.origins = origins;
        return this;
    }

    public List<CompStatus> getComputerStatuses()
    {
        return computerStatuses;
    }

    /**
     * Stores the caller's list by reference; the list may hold duplicate CompStatus entries.
     */
    public PgUpdateIntermediateDto setComputerStatuses(List<CompStatus> computerStatuses)
    {
        this.computerStatuses = computerStatuses;
        return this;
    }

    public List<RPStatus> getRemediationPlanStatuses()
    {
        return remediationPlanStatuses;
    }

    public PgUpdateIntermediateDto setRemediationPlanStatuses(List<RPStatus> remediationPlanStatuses)
    {
        this.remediationPlanStatuses = remediationPlanStatuses;
        return this;
    }
}
