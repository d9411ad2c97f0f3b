/*
 * Flattens a PgComputerDto into one CSV row whose columns can be bound by header name or by
 * position 0 to 6.
 */
package com.branovia.patchgovernance.dtos;

import com.branovia.model.GroupStatus;
import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvBindByPosition;

import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PgComputerReportDto {
    @CsvBindByName(column = "Endpoint Name")
    @CsvBindByPosition(position = 0)
    private String name;

    @CsvBindByName(column = "IP")
    @CsvBindByPosition(position = 1)
    private String ip;

    @CsvBindByName(column = "Hostname")
    @CsvBindByPosition(position = 2)
    private String hostname;
    @CsvBindByName(column = "Operating System")
    @CsvBindByPosition(position = 3)
    private String os;

    @CsvBindByName(column = "Tags")
    @CsvBindByPosition(position = 4)
    private String tagNames;

    @CsvBindByName(column = "Status")
    @CsvBindByPosition(position = 5)
    private String status;

    @CsvBindByName(column = "Smart Group")
    @CsvBindByPosition(position = 6)
    private String groupName;

    /**
     * Joins group names and tag names with commas; for example, groups "Servers" and "Lab" give
     * "Servers,Lab". A group with a null name adds the text "null", a null tag list leaves
     * tagNames null, and a null group status yields an empty Status. Throws NullPointerException
     * if getGroups() returns null.
     */
    public PgComputerReportDto(PgComputerDto dto) {
        this.name = dto.getName();
        this.groupName = dto.getGroups().stream().map(PgComputerDto.GroupDto::getName).collect(Collectors.joining(","));
        this.ip = dto.getIp();
        this.hostname = dto.getHostname();
        this.os = dto.getOs();
        this.tagNames = StringUtils.join(dto.getTagNames(), ",");
        final GroupStatus groupStatus = dto.getGroupStatus();
        this.status = groupStatus == null ? "" : groupStatus.getEndpointGroupStatusDisplayName();
    }
}
