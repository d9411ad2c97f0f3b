package com.branovia.management.nexpose.dtos;

import java.util.List;

/**
 * A request to generate a Nexpose report over the computers with these ids.
 */
public class NexposeReportGenerationDto {
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
