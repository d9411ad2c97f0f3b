/*
 * Service contract for task schedulers: create, read, update and delete, toggling the enabled
 * flag, starting or executing a scheduler, and lookups by saved filters or schedule entries.
 * getTasksToSchedulersCount returns a map from Long keys to Long scheduler counts.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.SavedFilter;

import java.util.List;
import java.util.Map;

public interface AutomationTaskSchedulerService {

    List<AutomationTaskScheduler> findAll();
    AutomationTaskScheduler getById(Long id);
    AutomationTaskScheduler create(AutomationTaskScheduler scheduler);
    AutomationTaskScheduler update(Long id, AutomationTaskScheduler scheduler);
    void changeEnabled(Long id, boolean enabled);
    void deleteScheduler(Long id);
    /**
     * start takes a scheduler id, while executeScheduler takes the entity itself.
     */
    void start(Long schedulerId);

    List<AutomationTaskScheduler> getBySavedFilters(List<SavedFilter> savedFilters);

    Map<Long, Long> getTasksToSchedulersCount();

    List<AutomationTaskScheduler> findAllByScheduleEntryIn(List<ScheduleEntry> scheduleEntries);

    void executeScheduler(AutomationTaskScheduler scheduler);
}
