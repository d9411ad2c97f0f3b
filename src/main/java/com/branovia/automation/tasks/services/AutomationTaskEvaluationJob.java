/*
 * Runs as a self-rescheduling job that executes task schedulers whose schedule entries are due.
 * init schedules the first run 30 seconds after startup. Each run works as the system user: it
 * loads TASK_SCHEDULER entries whose next slot starts before the next whole minute, runs the
 * enabled schedulers, moves each entry's next slot forward, then schedules itself for the nearest
 * upcoming slot. scheduledFuture holds the single pending run, and the synchronized methods keep
 * runs from overlapping with each other and with replacement of that future.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.properties.BranoviaProperties;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AutomationTaskEvaluationJob {

    private static final Logger log = LoggerFactory.getLogger(AutomationTaskEvaluationJob.class);

    @Autowired
    AsyncContext asyncContext;

    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private ScheduleEntryService scheduleEntryService;

    @Autowired
    private TimeService timeService;

    @Autowired
    @Lazy
    private AutomationTaskSchedulerService automationTaskSchedulerService;

    @Autowired
    private TaskScheduler taskScheduler;

    /**
     * The one pending run. reschedule cancels it before replacing it, or leaves it cancelled when
     * there is no next slot.
     */
    private ScheduledFuture<?> scheduledFuture;

    @PostConstruct
    private void init() {
        // The first evaluation is 30 seconds after initialisation, measured on the TimeService
        // clock.
        reschedule(new Date(timeService.readCurrentTimeMs() + TimeUnit.SECONDS.toMillis(30)));
    }

    @Async
    public synchronized void evaluateScheduledEntries() {

        // This return comes before rescheduling, so in this product type no further run is ever
        // scheduled.
        if (branoviaProperties.getProductType().equals("JetAgent")) {
            // Nothing to evaluate when running as the agent.
            return;
        }

        log.info("Automation Task evaluation job started");
        // The cutoff is the start of the next minute. For example, 10:15:42.318 becomes
        // 10:16:00.000, so every slot starting within the current minute counts as due.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeService.readCurrentTimeMs());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, 1);
        Date date = cal.getTime();

        try {
            asyncContext.runAsSystemUser(() -> {
                List<ScheduleEntry> entries = scheduleEntryService.findAllByNextSlotStartBeforeAndType(date, ScheduleEntryType.TASK_SCHEDULER);
                // This return only leaves the lambda, so rescheduling below still happens.
                if (entries.isEmpty()) {
                    return;
                }
                List<AutomationTaskScheduler> allByScheduleEntryIn = automationTaskSchedulerService.findAllByScheduleEntryIn(entries);
                for (AutomationTaskScheduler taskScheduler : allByScheduleEntryIn) {
                    // A null enabled flag counts as disabled.
                    if (Boolean.TRUE.equals(taskScheduler.isEnabled())) {
                        try{
                            // A task with an inactive script is skipped, while a task without a
                            // script, which is a command-line task, runs. Exceptions are caught
                            // per scheduler so the rest of the batch still runs.
                            if ((taskScheduler.getAutomationTask().getScript() != null) && !taskScheduler.getAutomationTask().getScript().getActive()) {
                                //Successfully executed, but nothing to do
                                log.info("Tasks for scheduler {} won't be run, as the task is disabled (disabled script)", taskScheduler.getName());
                            } else {
                                automationTaskSchedulerService.executeScheduler(taskScheduler);
                            }
                        } catch (Exception e) {
                            log.error("Cannot run tasks for scheduler {}. Unhandled exception", taskScheduler.getName(), e);
                        }
                    } else {
                        log.info("Tasks for scheduler {} won't be run, as the scheduler is disabled", taskScheduler.getName());
                    }

                    // Update next slot can be run independent of scheduler being enabled or not.
                    try {
                        ScheduleEntry scheduleEntry = taskScheduler.getScheduleEntry();
                        RepeatTypeEnum repeatType = scheduleEntry.getRepeatType();
                        // A one-shot (or all-time) entry has one slot, the one just taken: no next slot.
                        Date newDate = repeatType == RepeatTypeEnum.oneShot || repeatType == RepeatTypeEnum.allTime ? null
                                : scheduleEntryService.calcNextSlot(scheduleEntry, date).getStart();
                        // The next slot is computed from the cutoff, not from the actual current
                        // time. The entry is saved only when the value changed; Objects.equals
                        // treats two nulls as equal. This runs even when the execution above
                        // threw.
                        if (!Objects.equals(newDate, scheduleEntry.getNextSlotStart())) {
                            scheduleEntry.setNextSlotStart(newDate);
                            scheduleEntryService.saveUnconditionally(scheduleEntry);
                        }
                    } catch (Exception e) {
                        log.error("Cannot update next slot for automation task scheduler {}", taskScheduler.getName(), e);
                    }

                }
            });
        } catch (Exception e) {
            // A failure while executing still lets rescheduling below go ahead.
            log.error("Automation Task evaluation job failed during plans creation", e);
        }

        try {
            // A one-element array lets the lambda hand its result out, because a lambda cannot
            // assign a local variable.
            Date[] nextSched = new Date[1];
            asyncContext.runAsSystemUser(() -> nextSched[0] = scheduleEntryService.findScheduleEntryByNearestNextSlotStartAndType(date, ScheduleEntryType.TASK_SCHEDULER));
            log.info("Automation Task evaluation job: next schedule is " + nextSched[0]);
            // A null next slot leaves no pending run after reschedule.
            reschedule(nextSched[0]);
        } catch (Exception e) {
            log.error("Automation Task evaluation job failed during rescheduling", e);
            return;
        }
        log.info("Automation Task evaluation job finished");
    }

    /**
     * cancel(false) does not interrupt a run that is in progress, which matters because the future
     * being cancelled is usually the current run itself.
     */
    private synchronized void reschedule(Date nextSched) {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        if (nextSched != null) {
            scheduledFuture = taskScheduler.schedule(this::evaluateScheduledEntries, nextSched);
        }
    }
}
