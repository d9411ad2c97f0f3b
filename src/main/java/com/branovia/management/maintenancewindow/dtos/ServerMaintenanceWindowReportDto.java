/*
 * Flattens a ServerMaintenanceWindowDto into nine string columns for CSV export with OpenCSV. Each
 * field is bound both to a header name and to a fixed column position, so the same object works
 * for header-based and position-based mapping. List fields are joined into single comma-separated
 * cells.
 */
package com.branovia.management.maintenancewindow.dtos;

import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvBindByPosition;

public class ServerMaintenanceWindowReportDto {
    /**
     * Positions run 0 to 8 without gaps and set the column order when writing by position.
     */
    @CsvBindByName(column = "Endpoint Name")
    @CsvBindByPosition(position = 0)
    private String computerName;

    @CsvBindByName(column = "Endpoint IPs")
    @CsvBindByPosition(position = 1)
    private String ip;

    @CsvBindByName(column = "Endpoint Group")
    @CsvBindByPosition(position = 2)
    private String computerGroup;

    @CsvBindByName(column = "Maintenance Name")
    @CsvBindByPosition(position = 3)
    private String maintenanceWindowName;

    @CsvBindByName(column = "Description")
    @CsvBindByPosition(position = 4)
    private String maintenanceWindowDescription;

    @CsvBindByName(column = "Next Slot Start")
    @CsvBindByPosition(position = 5)
    private String nextTimeSlotStart;

    @CsvBindByName(column = "Next Slot End")
    @CsvBindByPosition(position = 6)
    private String nextTimeSlotEnd;

    @CsvBindByName(column = "Timezone")
    @CsvBindByPosition(position = 7)
    private String timezone;

    @CsvBindByName(column = "Tags")
    @CsvBindByPosition(position = 8)
    private String reportTagNames;

    public ServerMaintenanceWindowReportDto(ServerMaintenanceWindowDto dto) {
        this.computerName = dto.computerName;
        // Joins groups with commas, for example [A, B] becomes "A,B"; a null list gives an empty
        // string, as does an empty list.
        this.computerGroup = dto.computerGroups == null ? "" :  String.join(",", dto.computerGroups);
        this.maintenanceWindowName = dto.maintenanceWindowName;
        this.maintenanceWindowDescription = dto.maintenanceWindowDescription;
        this.nextTimeSlotStart = dto.nextTimeSlotStart;
        this.nextTimeSlotEnd = dto.nextTimeSlotEnd;
        this.timezone = dto.timezone;

        this.reportTagNames = dto.tagNames == null ? "" : String.join(",", dto.tagNames );
        // ip is only set through setIp on the source object, so it is null here if that setter was
        // never called.
        this.ip = dto.ip;
    }
}
