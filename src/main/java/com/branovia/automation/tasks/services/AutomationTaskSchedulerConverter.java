/*
 * Maps task schedulers between the entity, the edit DTO and the listing DTO, and applies the
 * smart-group (saved filter) access rules. toEntity resolves the task and saved filters from their
 * ids and converts the schedule entry; toDto flattens these references back to ids. For users
 * whose scope does not manage smart groups, the listing shows a scheduler when the user holds any
 * one of its smart groups, while canManage requires holding all of them, so a listed scheduler can
 * still be read-only.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.dtos.TaskSchedulerDisplayDto;
import com.branovia.automation.tasks.dtos.TaskSchedulerDto;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.management.schedulers.converters.ScheduleEntryConverter;
import com.branovia.model.SavedFilter;
import com.branovia.rest.dtos.SimpleDto;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class AutomationTaskSchedulerConverter {

    private final ScheduleEntryConverter scheduleEntryConverter;
    private final AutomationTaskService taskService;
    private final SavedFilterService savedFilterService;

    /**
     * No id is set on the returned entity; update receives the id separately. The task must exist
     * according to readByIdAndVerifyExistence.
     */
    public AutomationTaskScheduler toEntity(TaskSchedulerDto dto) {
        return new AutomationTaskScheduler()
                .setName(dto.getName())
                .setDescription(dto.getDescription())
                .setEnabled(dto.isEnabled())
                .setUnmanagedRun(dto.isUnmanagedRun())
                .setAutomationTask(taskService.readByIdAndVerifyExistence(dto.getTaskId()))
                .setSavedFilters(savedFilterService.readByIds(dto.getSmartGroupIds()))
                .setScheduleEntry(scheduleEntryConverter.toEntity(dto.getScheduleEntry()));
    }

    /**
     * Smart groups are reduced to their ids, and the schedule entry goes through the same
     * converter call that the listing uses.
     */
    public TaskSchedulerDto toDto(AutomationTaskScheduler entity) {

        return TaskSchedulerDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .unmanagedRun(entity.isUnmanagedRun())
                .enabled(entity.isEnabled())
                .taskId(entity.getAutomationTask().getId())
                .smartGroupIds(entity.getSavedFilters().stream().map(SavedFilter::getId).collect(Collectors.toList()))
                .scheduleEntry(scheduleEntryConverter.toDto(entity.getScheduleEntry(), true, null, -1))
                .build();
    }

    public List<TaskSchedulerDisplayDto> toDisplayDtoList(
            List<AutomationTaskScheduler> entities,
            UserEndpointsScope scope) {
        // A scheduler is listed when the scope manages smart groups or holds at least one of its
        // smart group ids. For example, groups {4, 7} with a user holding {7} is listed but not
        // manageable, and with {4, 7, 9} it is both. A scheduler with no smart groups is not
        // listed for a user who does not manage them.
        return entities.stream()
                .filter(entity -> scope.managesSmartGroups()
                        || scope.getSavedFilters().stream().anyMatch(getAllSgIds(entity)::contains))
                .map(entity -> toDisplayDto(entity, scope))
                .collect(Collectors.toList());
    }

    private TaskSchedulerDisplayDto toDisplayDto(AutomationTaskScheduler entity, UserEndpointsScope scope) {
        return TaskSchedulerDisplayDto.builder()
                .id(entity.getId())
                .name(entity.getName())
                .unmanagedRun(entity.isUnmanagedRun())
                .description(entity.getDescription())
                .enabled(entity.isEnabled())
                .canManage(canManage(entity, scope))
                .scheduleEntry(scheduleEntryConverter.toDto(entity.getScheduleEntry(), true, null, -1))
                .modifiedBy(new SimpleDto().setId(entity.getModifiedBy().getId()).setDisplayName(entity.getModifiedBy().getFullName()))
                .smartGroups(toDisplaySmartGroups(entity, scope))
                .task(new SimpleDto().setDisplayName(entity.getAutomationTask().getName()).setId(entity.getAutomationTask().getId()))
                .build();
    }

    private List<SimpleDto> toDisplaySmartGroups(AutomationTaskScheduler entity, UserEndpointsScope scope) {
        // For a user who does not manage smart groups, only the scheduler's smart groups that lie
        // within the scope are shown.
        List<SavedFilter> toShow = scope.managesSmartGroups() ? entity.getSavedFilters() :
                entity.getSavedFilters().stream()
                        .filter(sf -> scope.getSavedFilters().contains(sf.getId()))
                        .collect(Collectors.toList());
        return toShow.stream()
                .map(sf -> new SimpleDto().setId(sf.getId()).setDisplayName(sf.getName()))
                .collect(Collectors.toList());
    }

    /**
     * A user who doesn't manage smart groups may manage a scheduler only when holding every smart group of it.
     */
    public boolean canManage(AutomationTaskScheduler entity, UserEndpointsScope scope) {
        // containsAll on an empty list is true, so a scheduler without smart groups passes this
        // check for any scope.
        return scope.managesSmartGroups() || scope.getSavedFilters().containsAll(getAllSgIds(entity));
    }

    /**
     * Ids appear in the entity's saved-filter order, and duplicates are kept.
     */
    private List<Long> getAllSgIds(AutomationTaskScheduler entity) {
        return entity.getSavedFilters().stream().map(SavedFilter::getId).collect(Collectors.toList());
    }

    /**
     * Constructor injection of the schedule entry converter, task service and saved filter
     * service.
     */
    public AutomationTaskSchedulerConverter(final ScheduleEntryConverter scheduleEntryConverter, final AutomationTaskService taskService, final SavedFilterService savedFilterService) {
        this.scheduleEntryConverter = scheduleEntryConverter;
        this.taskService = taskService;
        this.savedFilterService = savedFilterService;
    }
}
