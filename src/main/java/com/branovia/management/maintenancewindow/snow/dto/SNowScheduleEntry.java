/*
 * Jackson binding for one ServiceNow schedule entry. Unknown JSON fields are skipped, and dates
 * and repeat settings stay as raw strings and boxed values. ScheduleTimeConverter parses them
 * later, so a missing field arrives there as null rather than as a default.
 */
package com.branovia.management.maintenancewindow.snow.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SNowScheduleEntry {
    @JsonProperty("sys_id")
    public String sysId;
    @JsonProperty("name")
    public String name;
    @JsonProperty("notes")
    public String notes;
    @JsonProperty("start_date_time")
    public String startDate;
    @JsonProperty("end_date_time")
    public String endDate;
    @JsonProperty("all_day")
    public Boolean allDay;
    @JsonProperty("repeat_count")
    public Integer repeatCount;
    @JsonProperty("repeat_until")
    public String repeatUntil;
    /**
     * The schedule reference arrives as an object, and only its value is bound. The update service
     * groups entries by that value, which is the sys_id of the owning maintenance schedule.
     */
    @JsonProperty("schedule")
    public InnerMaintenanceSchedule maintenanceSchedule;
    @JsonProperty("repeat_type")
    public String repeatType;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class InnerMaintenanceSchedule {
        @JsonProperty("value")
        public String sysId = "";
    }

    /**
     * Leaves out notes and the schedule reference, so two entries from different schedules can
     * print the same way.
     */
    @Override
    public String toString() {
        return "SNowScheduleEntry{" +
                "name=" + name +
                ",sys_id=" + sysId +
                ",startDate=" + startDate +
                ",endDate=" + endDate +
                ",allDay=" + allDay +
                ",repeatCount=" + repeatCount +
                ",repeatUntil=" + repeatUntil +
                ",repeatType=" + repeatType +
                "}";
    }
}
