/*
 * Holds one endpoint/patch row of a remediation plan action matrix and defines its natural order
 * through a shared comparator, so rows can be sorted with Collections.sort or sorted streams.
 * Setters return this for chaining.
 */
package com.branovia.reports.dto;

import java.util.Comparator;
import java.util.Date;

/**
 * One endpoint/patch row of a remediation plan action matrix report. Rows sort by endpoint name, then patch title, ignoring case (nulls first).
 */
public class RPActionMatrixReportDto implements Comparable<RPActionMatrixReportDto> {

    private String epName;
    private String uid;
    private String patchTitle;
    /**
     * windows is a boxed Boolean that stays null until set; isWindows returns it as Boolean, so a
     * caller unboxing it to boolean throws a NullPointerException on null.
     */
    private Boolean windows;
    private String patchAction;
    private String status;
    private Date installDate;
    private Date failureDate;

    public String getEpName() {
        return epName;
    }

    public RPActionMatrixReportDto setEpName(String epName) {
        this.epName = epName;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public RPActionMatrixReportDto setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getPatchTitle() {
        return patchTitle;
    }

    public RPActionMatrixReportDto setPatchTitle(String patchTitle) {
        this.patchTitle = patchTitle;
        return this;
    }

    public Boolean isWindows() {
        return windows;
    }

    public RPActionMatrixReportDto setWindows(Boolean windows) {
        this.windows = windows;
        return this;
    }

    public String getPatchAction() {
        return patchAction;
    }

    public RPActionMatrixReportDto setPatchAction(String patchAction) {
        this.patchAction = patchAction;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public RPActionMatrixReportDto setStatus(String status) {
        this.status = status;
        return this;
    }

    public Date getInstallDate() {
        return installDate;
    }

    public RPActionMatrixReportDto setInstallDate(Date installDate) {
        this.installDate = installDate;
        return this;
    }

    public Date getFailureDate() {
        return failureDate;
    }

    public RPActionMatrixReportDto setFailureDate(Date failureDate) {
        this.failureDate = failureDate;
        return this;
    }

    /**
     * Compares epName first and only on a tie compares patchTitle; null sorts before any string.
     * Example: rows ("alpha","Z") and ("Alpha","b") tie on name, so "b" comes before "Z".
     */
    private static final Comparator<RPActionMatrixReportDto> ORDER =
            Comparator.comparing(RPActionMatrixReportDto::getEpName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                    .thenComparing(RPActionMatrixReportDto::getPatchTitle, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

    @Override
    public int compareTo(RPActionMatrixReportDto o) {
        // Only epName and patchTitle take part, so rows differing only in status or dates compare
        // as 0; equals is inherited from Object, so this order is not consistent with it.
        return ORDER.compare(this, o);
    }
}
