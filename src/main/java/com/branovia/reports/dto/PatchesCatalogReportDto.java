/*
 * Describes one patch row of the patches catalog report: identifying text, where the patch
 * applies, its CVEs, remediation plans, endpoints, scan import dates and approval state. Each
 * field is a plain holder filled through a chained setter that returns this. Lists, the map and
 * dates are kept by reference without copying.
 */
package com.branovia.reports.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One row of the patches catalog report: a patch, where it applies and the endpoints that need it. vulnerabilityScans maps a vulnerability parser name to its import date.
 */
public class PatchesCatalogReportDto {

    private String name;
    private String advisory;
    private List<String> os;
    private List<String> product;
    private String category;
    private String severity;
    /**
     * cve is a list, so one patch row can carry several identifiers; null and empty are both
     * possible and this class does not tell them apart.
     */
    private List<String> cve;
    /**
     * releaseDate is a mutable Date held by reference; it is null until set.
     */
    private Date releaseDate;
    private List<String> remediationPlans;
    private List<String> eps;
    /**
     * The map is stored as passed and may be null until setVulnerabilityScans runs; its Date
     * values are mutable and shared with whoever built the map.
     */
    private Map<String, Date> vulnerabilityScans;
    /**
     * managed is a primitive boolean, so a row whose setter was never called reports false rather
     * than an unknown value.
     */
    private boolean managed;
    /**
     * approvalStatus is free text with no check here; any value, including null, is accepted.
     */
    private String approvalStatus;

    public String getName() {
        return name;
    }

    public PatchesCatalogReportDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getAdvisory() {
        return advisory;
    }

    public PatchesCatalogReportDto setAdvisory(String advisory) {
        this.advisory = advisory;
        return this;
    }

    public List<String> getOs() {
        return os;
    }

    public PatchesCatalogReportDto setOs(List<String> os) {
        this.os = os;
        return this;
    }

    public List<String> getProduct() {
        return product;
    }

    public PatchesCatalogReportDto setProduct(List<String> product) {
        this.product = product;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public PatchesCatalogReportDto setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getSeverity() {
        return severity;
    }

    public PatchesCatalogReportDto setSeverity(String severity) {
        this.severity = severity;
        return this;
    }

    public List<String> getCve() {
        return cve;
    }

    public PatchesCatalogReportDto setCve(List<String> cve) {
        this.cve = cve;
        return this;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public PatchesCatalogReportDto setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
        return this;
    }

    public List<String> getRemediationPlans() {
        return remediationPlans;
    }

    public PatchesCatalogReportDto setRemediationPlans(List<String> remediationPlans) {
        this.remediationPlans = remediationPlans;
        return this;
    }

    public List<String> getEps() {
        return eps;
    }

    public PatchesCatalogReportDto setEps(List<String> eps) {
        this.eps = eps;
        return this;
    }

    public Map<String, Date> getVulnerabilityScans() {
        return vulnerabilityScans;
    }

    public PatchesCatalogReportDto setVulnerabilityScans(Map<String, Date> vulnerabilityScans) {
        this.vulnerabilityScans = vulnerabilityScans;
        return this;
    }

    public boolean isManaged() {
        return managed;
    }

    public PatchesCatalogReportDto setManaged(boolean managed) {
        this.managed = managed;
        return this;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public PatchesCatalogReportDto setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
        return this;
    }
}
