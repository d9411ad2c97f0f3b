/*
 * Describes one computer together with its maintenance window, the next slot times and tags, all
 * as public fields. The constructor fills every field except ip and numSchedules. Those two are
 * set afterwards through the chained setters. ServerMaintenanceWindowReportDto reads these fields
 * to build one CSV row per object.
 */
package com.branovia.management.maintenancewindow.dtos;

import com.branovia.rest.dtos.BaseDto;
import com.branovia.utils.ComputerManagement;

import java.util.List;

public class ServerMaintenanceWindowDto extends BaseDto<ServerMaintenanceWindowDto> {
    public Long computerId;
    public String computerName;

    public String ip;
    public List<String> computerGroups;
    public Long maintenanceWindowId;
    public String externalId;
    public String maintenanceWindowName;
    public String maintenanceWindowDescription;
    /**
     * The slot times and timezone arrive already as strings and are passed through unchanged, so
     * any formatting happens before construction.
     */
    public String nextTimeSlotStart;
    public String nextTimeSlotEnd;
    public String timezone;
    public String source;
    public ComputerManagement managedBy;
    public List<String> tagNames;
    /**
     * As a primitive int this reads 0, not null, until setNumSchedules is called.
     */
    public int numSchedules;
    /**
     * Boxed Booleans, so each can be null when the caller passes null.
     */
    public Boolean attachedToMaintenanceRules;
    public Boolean attachedToActiveMaintenanceRules;


    public ServerMaintenanceWindowDto(Long computerId, String computerName, List<String> computerGroups, Long maintenanceWindowId, String externalId, String maintenanceWindowName, String maintenanceWindowDescription, String nextTimeSlotStart, String nextTimeSlotEnd, String timezone, String source, ComputerManagement managedBy, List<String> tagNames, Boolean attachedToMaintenanceRules, Boolean attachedToActiveMaintenanceRules) {
        this.computerId = computerId;
        this.computerName = computerName;
        this.computerGroups = computerGroups;
        this.maintenanceWindowId = maintenanceWindowId;
        this.externalId = externalId;
        this.maintenanceWindowName = maintenanceWindowName;
        this.maintenanceWindowDescription = maintenanceWindowDescription;
        this.nextTimeSlotStart = nextTimeSlotStart;
        this.nextTimeSlotEnd = nextTimeSlotEnd;
        this.timezone = timezone;
        this.source = source;
        this.managedBy = managedBy;
        this.tagNames = tagNames;
        this.attachedToMaintenanceRules = attachedToMaintenanceRules;
        this.attachedToActiveMaintenanceRules = attachedToActiveMaintenanceRules;
    }

    /**
     * Returns this, so setNumSchedules and setIp can be chained straight after the constructor.
     */
    public ServerMaintenanceWindowDto setNumSchedules(int numSchedules) {
        this.numSchedules = numSchedules;
        return this;
    }

    public ServerMaintenanceWindowDto setIp(String ip) {
        this.ip = ip;
        return this;
    }
}
