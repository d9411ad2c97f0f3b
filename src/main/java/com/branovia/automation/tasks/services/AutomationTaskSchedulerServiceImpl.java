/*
 * Manages automation task schedulers. Creating, editing, enabling or disabling, and deleting a
 * scheduler each persist the change through the repository and write an audit log built by
 * getSchedulerDetailForLog. They then ask the evaluation job to re-read the schedule entries once
 * the transaction commits. executeScheduler, which start also uses, gathers the connected
 * endpoints matched by the scheduler's saved filters and creates an activity for the scheduler's
 * task. It then opens a remediation plan execution context of type TASKS_SCHEDULER for that
 * activity. The class keeps no state of its own beyond the injected services.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.RunAutomationTaskActivityCommand;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.automation.tasks.repositories.AutomationTaskSchedulerRepository;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.model.Activity;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.LogLevel;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import static java.lang.String.format;

@Service
public class AutomationTaskSchedulerServiceImpl implements AutomationTaskSchedulerService {
    private static final Logger log = LoggerFactory.getLogger(AutomationTaskSchedulerServiceImpl.class);
    private final AutomationTaskSchedulerRepository repository;
    private final AuthorizationService authorizationService;
    private final LogService logService;
    private final AutomationTaskActivityService automationTaskActivityService;
    private final ActivityService activityService;
    private final RemediationPlanExecutionService remediationPlanExecutionService;
    private final EndpointServerService endpointServerService;
    /**
     * Run only from the afterCommit callbacks that evaluateAfterCommit registers, never directly
     * inside a transaction.
     */
    private final AutomationTaskEvaluationJob evaluationJob;
    private final ScheduleEntryService scheduleEntryService;

    @Override
    public List<AutomationTaskScheduler> findAll() {
        return repository.findAll();
    }

    @Override
    public AutomationTaskScheduler getById(Long id) {
        // Throws IllegalArgumentException from getOne when no scheduler has this id.
        return getOne(id);
    }

    @Override
    @Transactional
    public AutomationTaskScheduler create(AutomationTaskScheduler entity) {
        entity.setModifiedBy(authorizationService.readLoggedInUser());
        // The entry is passed to updateEntryWithNextSlot before the save, so whatever that call
        // sets on it is stored with the scheduler.
        scheduleEntryService.updateEntryWithNextSlot(entity.getScheduleEntry());
        AutomationTaskScheduler created = repository.save(entity);
        logService.logByCurrentUser(LogLevel.INFO,
                format("Task Scheduler %s has been created", created.getName()),
                getSchedulerDetailForLog(created));
        // registerSynchronization needs an active transaction synchronization, which the
        // @Transactional annotation provides; the callback is dropped if the transaction rolls
        // back.
        evaluateAfterCommit();
        return created;
    }

    @Override
    @Transactional
    public AutomationTaskScheduler update(Long id, AutomationTaskScheduler taskScheduler) {
        AutomationTaskScheduler persisted = getOne(id);
        // The incoming entry is refreshed first, so the comparison below is made against its
        // updated state.
        scheduleEntryService.updateEntryWithNextSlot(taskScheduler.getScheduleEntry());
        // Evaluation is requested only when the schedule entry differs by equals or the enabled
        // flag flips; renaming a scheduler or changing its filters alone schedules nothing new.
        boolean needToReschedule = !Objects.equals(taskScheduler.getScheduleEntry(), persisted.getScheduleEntry()) ||
                taskScheduler.isEnabled() != persisted.isEnabled();
        // The editor comes from the logged-in user, never from the input object.
        persisted.setModifiedBy(authorizationService.readLoggedInUser());
        persisted.setName(taskScheduler.getName());
        persisted.setDescription(taskScheduler.getDescription());
        persisted.setAutomationTask(taskScheduler.getAutomationTask());
        persisted.setSavedFilters(taskScheduler.getSavedFilters());
        persisted.setEnabled(taskScheduler.isEnabled());
        persisted.setUnmanagedRun(taskScheduler.isUnmanagedRun());
        persisted.setScheduleEntry(taskScheduler.getScheduleEntry());
        AutomationTaskScheduler updated = repository.save(persisted);
        logService.logByCurrentUser(LogLevel.INFO,
                format("Task Scheduler %s has been edited", updated.getName()),
                getSchedulerDetailForLog(updated));
        if (needToReschedule) {
            evaluateAfterCommit();
        }

        return updated;
    }

    @Override
    @Transactional
    public void changeEnabled(Long id, boolean enabled) {
        AutomationTaskScheduler scheduler = getOne(id);
        // Evaluation runs after commit even when the flag already had this value.
        scheduler.setEnabled(enabled);
        logService.logByCurrentUser(LogLevel.INFO,
                format("Task Scheduler %s has been %s", scheduler.getName(), enabled ? "Enabled" : "Disabled"),
                getSchedulerDetailForLog(scheduler));
        repository.save(scheduler);
        evaluateAfterCommit();
    }

    @Override
    @Transactional
    public void deleteScheduler(Long id) {
        AutomationTaskScheduler scheduler = getOne(id);
        // The detail text is built before the delete, while the scheduler's task and filters can
        // still be read.
        logService.logByCurrentUser(LogLevel.INFO,
                format("Task Scheduler %s has been deleted", scheduler.getName()),
                getSchedulerDetailForLog(scheduler));
        repository.delete(scheduler);
        evaluateAfterCommit();
    }

    // The job runs on its own thread: started before the commit, it would not see the saved scheduler.
    private void evaluateAfterCommit() {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                evaluationJob.evaluateScheduledEntries();
            }
        });
    }

    /**
     * Runs the scheduler at once, outside its schedule and without a transaction of its own.
     */
    @Override
    public void start(Long id) {
        AutomationTaskScheduler scheduler = getOne(id);
        executeScheduler(scheduler);
    }

    @Override
    public List<AutomationTaskScheduler> findAllByScheduleEntryIn(List<ScheduleEntry> entries) {
        return repository.findAllByScheduleEntryIn(entries);
    }

    @Override
    public void executeScheduler(AutomationTaskScheduler taskScheduler) {
        // The set removes endpoints matched by more than one saved filter; for example, filters
        // matching ids {1,2} and {2,3} yield three endpoints.
        Set<Long> endpointIds = new HashSet<>();
        try {
            taskScheduler.getSavedFilters().forEach(sf -> {
                endpointIds.addAll(endpointServerService.readIds(new JsonQuery(new Filter(getEndpointsQuery(sf.getFilter())))));
            });
            RunAutomationTaskActivityCommand command = automationTaskActivityService.buildCommand(taskScheduler.getAutomationTask(),
                    null, null, taskScheduler.isUnmanagedRun());
            // The activity is created even if the set is empty, for example when the scheduler has
            // no saved filters.
            Activity activity = activityService.createActivity(true, new ArrayList<>(endpointIds), null, command);
            remediationPlanExecutionService.createRemediationPlanExecutionContext(activity, PgTaskType.TASKS_SCHEDULER, null, null, taskScheduler);
        } catch (Exception e) {
            log.error("Error during execution task scheduler", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins the saved filter text into an $and with a CONNECTED vlinkState clause by plain string
     * concatenation, so the filter must be a single JSON object; for example {"a":1} becomes
     * {"$and":[{"vlinkState":{"$eq":"CONNECTED"}},{"a":1}]}.
     */
    private String getEndpointsQuery(final String filterQuery) {
        return "{\"$and\":[{\"vlinkState\":{\"$eq\":\"CONNECTED\"}}," + filterQuery + "]}";
    }

    /**
     * Finds schedulers that reference any of the given saved filters; this method is declared only
     * on this class.
     */
    public List<AutomationTaskScheduler> getBySavedFilters(List<SavedFilter> savedFilters) {
        return repository.findAllBySavedFiltersIn(savedFilters);
    }

    @Override
    public Map<Long, Long> getTasksToSchedulersCount() {
        return repository.findAll().stream().collect(Collectors.groupingBy(
                scheduler -> scheduler.getAutomationTask().getId(),
                Collectors.counting()));
    }

    private AutomationTaskScheduler getOne(Long id) {
        return repository.findById(id).orElseThrow(() ->
                new IllegalArgumentException(format("Task Scheduler with id %d doesn't exists", id)));
    }

    private String getSchedulerDetailForLog(AutomationTaskScheduler scheduler) {
        // Each line ends with a newline; the Smart Groups line holds the saved filter names joined
        // by ", " and is empty when there are none.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Name: ").append(scheduler.getName()).append("\n");
        stringBuilder.append("Description: ").append(scheduler.getDescription()).append("\n");
        stringBuilder.append("Task: ").append(scheduler.getAutomationTask().getName()).append("\n");
        stringBuilder.append("Smart Groups: ").append(scheduler.getSavedFilters().stream().map(SavedFilter::getName).collect(Collectors.joining(", "))).append("\n");
        stringBuilder.append("Status: ").append(scheduler.isEnabled() ? "Enabled" : "Disabled").append("\n");
        return stringBuilder.toString();
    }

    public AutomationTaskSchedulerServiceImpl(final AutomationTaskSchedulerRepository repository,
                                              final AuthorizationService authorizationService,
                                              final LogService logService,
                                              final AutomationTaskActivityService automationTaskActivityService,
                                              final ActivityService activityService,
                                              final RemediationPlanExecutionService remediationPlanExecutionService,
                                              final EndpointServerService endpointServerService,
                                              final AutomationTaskEvaluationJob evaluationJob,
                                              final ScheduleEntryService scheduleEntryService) {
        this.repository = repository;
        this.authorizationService = authorizationService;
        this.logService = logService;
        this.automationTaskActivityService = automationTaskActivityService;
        this.activityService = activityService;
        this.remediationPlanExecutionService = remediationPlanExecutionService;
        this.endpointServerService = endpointServerService;
        this.evaluationJob = evaluationJob;
        this.scheduleEntryService = scheduleEntryService;
    }
}
