package com.branovia.automation.tasks.dtos;

import com.branovia.management.schedulers.dtos.ScheduleEntryDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task scheduler as it is read and written: the task it runs, on which smart groups, and when.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskSchedulerDto {
    private Long id;
    private String name;
    private String description;
    private boolean enabled;
    private boolean unmanagedRun;
    private Long taskId;
    private List<Long> smartGroupIds;
    private ScheduleEntryDto scheduleEntry;
}
