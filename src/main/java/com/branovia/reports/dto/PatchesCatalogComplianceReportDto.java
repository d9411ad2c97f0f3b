/*
 * Carries one row pairing a patch with an endpoint for the patch catalog compliance report: patch
 * details (name, advisory, OSes, products, category, severity, CVEs, release date, plan ids)
 * beside the endpoint name, patch status, failure text and install or failure dates. Every setter
 * returns this, so a row can be built in one chained expression, e.g. new
 * PatchesCatalogComplianceReportDto().setName(n).setAdvisory(a).
 */
package com.branovia.reports.dto;

import java.util.Date;
import java.util.List;

public class PatchesCatalogComplianceReportDto {
    private String name;
    private String advisory;
    /**
     * Multi-valued columns are lists stored by reference; null and empty are both possible, and
     * nothing here normalizes them.
     */
    private List<String> os;
    private List<String> product;
    private String category;
    private String severity;
    private List<String> cve;
    /**
     * Dates are mutable and are stored and returned as the same instance, with no copy.
     */
    private Date releaseDate;
    /**
     * Remediation plans are kept as Long ids only.
     */
    private List<Long> remediationPlans;
    private String epName;
    /**
     * patchStatus, failure, installDate and failureDate are independent; nothing here keeps them
     * consistent, e.g. a failure date may sit beside an installed status.
     */
    private String patchStatus;
    private String failure;
    private Date installDate;
    private Date failureDate;

    public String getName() {
        return name;
    }

    public PatchesCatalogComplianceReportDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getAdvisory() {
        return advisory;
    }

    public PatchesCatalogComplianceReportDto setAdvisory(String advisory) {
        this.advisory = advisory;
        return this;
    }

    public List<String> getOs() {
        return os;
    }

    /**
     * Stores the given list itself, so a caller who later sorts or edits it changes this row's os.
     */
    public PatchesCatalogComplianceReportDto setOs(List<String> os) {
        this.os = os;
        return this;
    }

    public List<String> getProduct() {
        return product;
    }

    public PatchesCatalogComplianceReportDto setProduct(List<String> product) {
        this.product = product;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public PatchesCatalogComplianceReportDto setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getSeverity() {
        return severity;
    }

    public PatchesCatalogComplianceReportDto setSeverity(String severity) {
        this.severity = severity;
        return this;
    }

    public List<String> getCve() {
        return cve;
    }

    public PatchesCatalogComplianceReportDto setCve(List<String> cve) {
        this.cve = cve;
        return this;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public PatchesCatalogComplianceReportDto setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
        return this;
    }

    public List<Long> getRemediationPlans() {
        return remediationPlans;
    }

    public PatchesCatalogComplianceReportDto setRemediationPlans(List<Long> remediationPlans) {
        this.remediationPlans = remediationPlans;
        return this;
    }

    public String getEpName() {
        return epName;
    }

    public PatchesCatalogComplianceReportDto setEpName(String epName) {
        this.epName = epName;
        return this;
    }

    public String getPatchStatus() {
        return patchStatus;
    }

    public PatchesCatalogComplianceReportDto setPatchStatus(String patchStatus) {
        this.patchStatus = patchStatus;
        return this;
    }

    public String getFailure() {
        return failure;
    }

    public PatchesCatalogComplianceReportDto setFailure(String failure) {
        this.failure = failure;
        return this;
    }

    public Date getInstallDate() {
        return installDate;
    }

    public PatchesCatalogComplianceReportDto setInstallDate(Date installDate) {
        this.installDate = installDate;
        return this;
    }

    public Date getFailureDate() {
        return failureDate;
    }

    public PatchesCatalogComplianceReportDto setFailureDate(Date failureDate) {
        this.failureDate = failureDate;
        return this;
    }
}
