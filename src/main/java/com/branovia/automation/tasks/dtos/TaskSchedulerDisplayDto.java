package com.branovia.automation.tasks.dtos;

import com.branovia.management.schedulers.dtos.ScheduleEntryDto;
import com.branovia.rest.dtos.SimpleDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task scheduler as the list shows it: its task, the smart groups the user may see, who changed
 * it last, and whether the user may manage it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskSchedulerDisplayDto {
    private Long id;
    private String name;
    private String description;
    private boolean enabled;
    private boolean unmanagedRun;
    private boolean canManage;
    private ScheduleEntryDto scheduleEntry;
    private SimpleDto modifiedBy;
    private List<SimpleDto> smartGroups;
    private SimpleDto task;
}
