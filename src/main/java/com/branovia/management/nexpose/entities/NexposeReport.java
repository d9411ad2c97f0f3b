/*
 * JPA entity for one generated report, kept in table NEXPOSE_REPORT with its file name, report
 * instance id, requested date, status and the filesystem path of its content. The content itself
 * is not stored in the database. getContentAsByteArray and deleteContentFile both act on the file
 * named by path, so path must be set before either is called.
 */
package com.branovia.management.nexpose.entities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.io.IOUtils;

@Entity
@Table(name = "NEXPOSE_REPORT")
@SequenceGenerator(name = "NEXPOSE_REPORT_SEQ", allocationSize = 500)
public class NexposeReport {

    /**
     * Assigned by the sequence generator on persist; there is no setter, so a new instance has a
     * null id until it is saved.
     */
    @Id
    @GeneratedValue(generator = "NEXPOSE_REPORT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "FILE_NAME")
    private String fileName;

    @Column(name = "REPORT_INSTANCE_ID")
    private Integer reportInstanceId;

    @Column(name = "REQUESTED_DATE")
    private long requestedDate;

    /**
     * Stored by constant name, so reordering NexposeReportStatus is harmless, but renaming a
     * constant stops existing rows from being read back.
     */
    @Column(name = "STATUS")
    @Enumerated(EnumType.STRING)
    private NexposeReportStatus status;

    @Column(name = "PATH")
    private String path;

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public NexposeReportStatus getStatus() {
        return status;
    }

    public void setStatus(NexposeReportStatus status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(long requestedDate) {
        this.requestedDate = requestedDate;
    }

    /**
     * Reads the whole file into memory. A missing file raises IOException, and try-with-resources
     * closes the stream in every case.
     */
    public byte[] getContentAsByteArray() throws IOException {
        try (FileInputStream input = new FileInputStream(getPath())) {
            return IOUtils.toByteArray(input);
        }
    }

    public Integer getReportInstanceId() {
        return reportInstanceId;
    }

    public void setReportInstanceId(Integer reportInstanceId) {
        this.reportInstanceId = reportInstanceId;
    }

    /**
     * File.delete reports failure by returning false, not by throwing, so this returns quietly if
     * the file is already gone.
     */
    public void deleteContentFile() {
        new File(getPath()).delete();
    }
}
