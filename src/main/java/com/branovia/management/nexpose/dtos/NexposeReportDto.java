/*
 * A plain bean with no Jackson annotations; if it is read from JSON with default ObjectMapper
 * settings, an unknown key makes binding fail.
 */
package com.branovia.management.nexpose.dtos;

import com.branovia.management.nexpose.entities.NexposeReportStatus;

/**
 * A generated Nexpose report as the report endpoints return it.
 */
public class NexposeReportDto {
    private Long id;
    private String name;
    /**
     * The generation time stays the text it arrived as; nothing here parses it into a date.
     */
    private String generated;
    private NexposeReportStatus status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGenerated() {
        return generated;
    }

    public void setGenerated(String generated) {
        this.generated = generated;
    }

    public NexposeReportStatus getStatus() {
        return status;
    }

    public void setStatus(NexposeReportStatus status) {
        this.status = status;
    }
}
