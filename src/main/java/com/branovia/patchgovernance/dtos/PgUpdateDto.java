/*
 * Holds one patch update as a flat record: its identity and text, the systems and products it
 * targets, severity and CVSS score, approval state, linked plan ids, vulnerability source data,
 * and counts of endpoints in each install state. It carries no logic. Each setter stores its
 * argument and returns the same instance, so a caller can build one with a single chain of calls.
 * Reference-typed fields start as null and stay null unless set, while managed and visible are
 * primitives that default to false.
 */
package com.branovia.patchgovernance.dtos;

import com.branovia.core.agents.dtos.OsAndArchitecture;
import com.branovia.vmanage.server.rest.Entity;

import java.util.List;
import java.util.Map;

/**
 * Every field is written only through its setter. Lists and the map are stored by reference, not
 * copied, so a caller that changes a passed list after setting it changes what this object
 * returns.
 */
public class PgUpdateDto extends Entity
{
    private Long id;
    private String updateUid;
    private String title;
    private String viewTitle;
    private List<String> kbArticles;
    private List<OsAndArchitecture> os;
    private List<String> products;
    private String category;
    private String severity;
    /**
     * Boxed Float, so a missing score is null rather than 0.0, and a reader must check for null
     * before unboxing.
     */
    private Float cvss;
    /**
     * Kept as a plain Long; the class stores whatever number it is given and does no date
     * conversion.
     */
    private Long releaseDate;
    /**
     * The per-state endpoint counts are not one type: the unknown, not-applicable, downloaded and
     * pending-reboot counts are Integer, while the not-installed, installed, failed and
     * in-progress counts are Long.
     */
    private Integer unknownCount;
    private Integer notApplicableCount;
    private Long notInstalledCount;
    private Integer downloadedCount;
    private Long installedCount;
    private Integer installedPendingRebootCount;
    /**
     * Held as a String here, not an enum, so any text is accepted.
     */
    private String approvalStatus;
    /**
     * Ids of linked plans; null when unset, which a reader must tell apart from an empty list.
     */
    private List<Long> planIds;
    private String requestedAction;
    private Long failedCount;
    private Long inProgressCount;
    private Boolean supportedInstallation;
    private Boolean supportedRemoval;
    private String vulnerabilitySource;
    /**
     * A single String; this class does not split or check it.
     */
    private String cve;
    /**
     * Maps a String key to a Long value; the setter stores the caller's map itself.
     */
    private Map<String, Long> vulnerabilityImportDates;
    private String patchUrl;
    /**
     * Primitive, so an unset flag reads as false rather than null; unlike the Boolean fields
     * above, it cannot express an unknown value.
     */
    private boolean managed;
    private boolean visible;

    public Long getId() { return id; }
    /**
     * Setters return this so calls chain, e.g. new PgUpdateDto().setId(5L).setTitle(t) yields one
     * object with both fields set.
     */
    public PgUpdateDto setId(Long id) { this.id = id; return this; }
    public String getUpdateUid() { return updateUid; }
    public PgUpdateDto setUpdateUid(String updateUid) { this.updateUid = updateUid; return this; }
    public String getTitle() { return title; }
    public PgUpdateDto setTitle(String title) { this.title = title; return this; }
    public String getViewTitle() { return viewTitle; }
    public PgUpdateDto setViewTitle(String viewTitle) { this.viewTitle = viewTitle; return this; }
    public List<String> getKbArticles() { return kbArticles; }
    public PgUpdateDto setKbArticles(List<String> kbArticles) { this.kbArticles = kbArticles; return this; }
    public List<OsAndArchitecture> getOs() { return os; }
    public PgUpdateDto setOs(List<OsAndArchitecture> os) { this.os = os; return this; }
    public String getCategory() { return category; }
    public PgUpdateDto setCategory(String category) { this.category = category; return this; }
    public String getSeverity() { return severity; }
    public PgUpdateDto setSeverity(String severity) { this.severity = severity; return this;}
    public Float getCvss() { return cvss; }
    public PgUpdateDto setCvss(Float cvss) { this.cvss = cvss; return this;}
    public Long getReleaseDate() { return releaseDate; }
    public PgUpdateDto setReleaseDate(Long releaseDate) { this.releaseDate = releaseDate; return this; }
    public List<String> getProducts() { return products; }
    public PgUpdateDto setProducts(List<String> products) { this.products = products; return this; }
    public Integer getUnknownCount() { return unknownCount; }
    public PgUpdateDto setUnknownCount(Integer unknownCount) { this.unknownCount = unknownCount; return this; }
    public Integer getNotApplicableCount() { return notApplicableCount; }
    public PgUpdateDto setNotApplicableCount(Integer notApplicableCount) { this.notApplicableCount = notApplicableCount; return this; }
    public Long getNotInstalledCount() { return notInstalledCount; }
    public PgUpdateDto setNotInstalledCount(Long notInstalledCount) { this.notInstalledCount = notInstalledCount; return this; }
    public Integer getDownloadedCount() { return downloadedCount; }
    public PgUpdateDto setDownloadedCount(Integer downloadedCount) { this.downloadedCount = downloadedCount; return this; }
    public Long getInstalledCount() { return installedCount; }
    public PgUpdateDto setInstalledCount(Long installedCount) { this.installedCount = installedCount; return this; }
    public Integer getInstalledPendingRebootCount() { return installedPendingRebootCount; }
    public PgUpdateDto setInstalledPendingRebootCount(Integer installedPendingRebootCount) { this.installedPendingRebootCount = installedPendingRebootCount; return this; }
    public String getApprovalStatus() { return approvalStatus; }
    public PgUpdateDto setApprovalStatus(String approvalStatus) { this.approvalStatus = approvalStatus; return this; }
    public List<Long> getPlanIds() { return planIds; }
    public PgUpdateDto setPlanIds(List<Long> planIds) { this.planIds = planIds; return this; }
    public String getRequestedAction() { return requestedAction; }
    public PgUpdateDto setRequestedAction(String requestedAction) { this.requestedAction = requestedAction; return this; }
    public Long getFailedCount() { return failedCount; }
    public PgUpdateDto setFailedCount(Long failedCount) { this.failedCount = failedCount; return this; }
    public Long getInProgressCount() { return inProgressCount; }
    public PgUpdateDto setInProgressCount(Long inProgressCount) { this.inProgressCount = inProgressCount; return this; }
    public Boolean getSupportedInstallation() { return supportedInstallation; }
    public PgUpdateDto setSupportedInstallation(Boolean supportedInstallation) { this.supportedInstallation = supportedInstallation; return this; }
    public Boolean getSupportedRemoval() { return supportedRemoval; }
    public PgUpdateDto setSupportedRemoval(Boolean supportedRemoval) { this.supportedRemoval = supportedRemoval; return this; }
    public String getVulnerabilitySource() { return vulnerabilitySource; }
    public PgUpdateDto setVulnerabilitySource(String vulnerabilitySource) { this.vulnerabilitySource = vulnerabilitySource; return this; }
    public String getCve() { return cve; }
    public PgUpdateDto setCve(String cve) { this.cve = cve; return this; }
    public Map<String, Long> getVulnerabilityImportDates() { return vulnerabilityImportDates; }
    /**
     * Stores the passed map itself, so later puts on that map show through
     * getVulnerabilityImportDates.
     */
    public PgUpdateDto setVulnerabilityImportDates(Map<String, Long> vulnerabilityImportDate) { this.vulnerabilityImportDates = vulnerabilityImportDate; return this; }

    /**
     * The is prefix is used only for the two primitive flags; the Boolean wrapper fields use get.
     */
    public boolean isManaged() { return managed; }
    public PgUpdateDto setManaged(boolean managed) { this.managed = managed; return this; }

    public boolean isVisible() { return visible; }
    public PgUpdateDto setVisible(boolean visible) { this.visible = visible; return this; }

    public String getPatchUrl() { return patchUrl; }
    public PgUpdateDto setPatchUrl(String patchUrl) { this.patchUrl = patchUrl; return this; }
}
