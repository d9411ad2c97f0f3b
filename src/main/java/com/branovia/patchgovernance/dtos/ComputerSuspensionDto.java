/*
 * Describes a suspension for one computer: an action, a type, a from/to date pair, a number of
 * maintenance schedules to skip, a time zone and a reason. On the wire the type, dates and skip
 * count appear as suspensionType, suspensionFromDate, suspensionToDate and
 * skipMaintenanceSchedulesNumber. Dates and time zone stay plain strings that are neither parsed
 * nor checked against each other here. Setters return this for chaining.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ComputerSuspensionDto {

    /**
     * Has a setter but no getter in this class.
     */
    private Long id;
    private String action;

    @JsonProperty("suspensionType")
    private String type;

    @JsonProperty("suspensionFromDate")
    private String fromDate;

    @JsonProperty("suspensionToDate")
    private String toDate;

    /**
     * Boxed so an absent count stays null rather than 0, and it is not range-checked here.
     */
    @JsonProperty("skipMaintenanceSchedulesNumber")
    private Integer skipNextMaintenanceQty;

    /**
     * Kept as given, and nothing in this class applies it to fromDate or toDate.
     */
    private String timeZone;

    private Long computerId;

    private String reason;

    public String getAction() {
        return action;
    }

    public ComputerSuspensionDto setAction(String action) {
        this.action = action;
        return this;
    }

    public String getType() {
        return type;
    }

    public ComputerSuspensionDto setType(String type) {
        this.type = type;
        return this;
    }

    public String getFromDate() {
        return fromDate;
    }

    public ComputerSuspensionDto setFromDate(String fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public String getToDate() {
        return toDate;
    }

    public ComputerSuspensionDto setToDate(String toDate) {
        this.toDate = toDate;
        return this;
    }

    public Integer getSkipNextMaintenanceQty() {
        return skipNextMaintenanceQty;
    }

    public ComputerSuspensionDto setSkipNextMaintenanceQty(Integer skipNextMaintenanceQty) {
        this.skipNextMaintenanceQty = skipNextMaintenanceQty;
        return this;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public ComputerSuspensionDto setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public ComputerSuspensionDto setComputerId(Long computerId) {
        this.computerId = computerId;
        return this;
    }

    public Long getComputerId() {
        return computerId;
    }

    public ComputerSuspensionDto setId(Long id) {
        this.id = id;
        return this;
    }

    public ComputerSuspensionDto setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public String getReason() {
        return reason;
    }
}
