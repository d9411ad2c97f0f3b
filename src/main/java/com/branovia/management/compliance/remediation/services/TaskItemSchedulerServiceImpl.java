/*
 * Moves pending remediation task items according to the time frames of their rule's scheduler.
 * Each run reads the open items from the repository query and wraps each row in a
 * TaskItemScheduler. For each item it then either fails the whole agent task when the exception is
 * CLOSED, or switches the item to UNKNOWN inside a matching frame and to SCHEDULED outside one.
 */
package com.branovia.management.compliance.remediation.services;

import com.branovia.commons.jpa.JpaUtil;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.remediation.repositories.TaskItemSchedulerRepository;
import com.branovia.management.compliance.rules.bos.TimeFramesSchedulerBo;
import com.branovia.management.compliance.rules.entities.ComplianceRuleScheduler;
import com.branovia.management.compliance.rules.entities.TimeFrame;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class TaskItemSchedulerServiceImpl implements TaskItemSchedulerService {

    @Autowired
    TaskItemSchedulerRepository repository;
    @Autowired
    TimeService timeService;
    @Autowired
    AgentTaskItemService agentTaskItemService;
    @Autowired
    ActivityService activityService;

    @Override
    @Transactional
    @PermitAll
    public void scheduleOrUnscheduleTaskItems() {

        for (TaskItemScheduler taskItemScheduler : findRelevantTasks()) {
            AgentTaskItem taskItem = taskItemScheduler.getAgentTaskItem();

            if (taskItemScheduler.getStatus().equals(ComplianceExceptionStatus.CLOSED)) {
                // The CLOSED branch acts on the whole agent task: the task is marked FAILED and
                // its non-processed items are cancelled, not just this one.
                Long agentTaskId = taskItem.getTask().getId();
                activityService.updateAgentTask(agentTaskId,AgentTaskStatus.FAILED);
                activityService.terminateNonProcessedAgentTaskItems(agentTaskId, Messages.message("scheduled.task.status.changed"), AgentTaskItemStatus.CANCELLED);
            }
            else {
                // Only two transitions happen, SCHEDULED to UNKNOWN inside a window and UNKNOWN to
                // SCHEDULED outside one; any other status is left alone.
                if (nowIsInTimeFrameOf(taskItemScheduler)) {
                    if (taskItem.getStatus().equals(AgentTaskItemStatus.SCHEDULED)) {
                        taskItem.setStatus(AgentTaskItemStatus.UNKNOWN);
                    }
                } else if (taskItemScheduler.getAgentTaskItem().getStatus().equals(AgentTaskItemStatus.UNKNOWN)) {
                    taskItemScheduler.getAgentTaskItem().setStatus(AgentTaskItemStatus.SCHEDULED);
                }

            }
        }
    }

    private List<TaskItemScheduler> findRelevantTasks() {
        List<TaskItemScheduler> relevantTasks = new ArrayList<>();

        List<Object[]> idsAndStatusList = repository.findNotFinishedTaskItemWithScheduler();
        for (Object[] idsAndStatus : idsAndStatusList) {
            // The row layout follows the query's select list: 0 item id, 1 scheduler id, 2
            // exception status, 3 exception type.
            Long schedulerId = JpaUtil.castToLong(idsAndStatus[1]);
            if (schedulerId != null) {
                Long taskItemId = JpaUtil.castToLong(idsAndStatus[0]);
                // The status and type strings must equal enum constant names, or valueOf throws
                // and the whole run fails.
                ComplianceExceptionStatus exceptionStatus = ComplianceExceptionStatus.valueOf((String) idsAndStatus[2]);
                ComplianceExceptionType exceptionType = ComplianceExceptionType.valueOf((String) idsAndStatus[3]);
                relevantTasks.add(new TaskItemScheduler().setAgentTaskItem(agentTaskItemService.readOne(taskItemId))
                        .setScheduler(readSchedulerIfNeeded(schedulerId, exceptionStatus)).setStatus(exceptionStatus).setType(exceptionType));
            }
        }
        return relevantTasks;
    }

    private ComplianceRuleScheduler readSchedulerIfNeeded(Long schedulerId, ComplianceExceptionStatus exceptionStatus) {
        // The CLOSED branch never looks at the scheduler, so the read is skipped for it; an id
        // that is not found also yields null.
        return !exceptionStatus.equals(ComplianceExceptionStatus.CLOSED) ? repository.findById(schedulerId).orElse(null) : null;
    }

    private boolean nowIsInTimeFrameOf(TaskItemScheduler taskItemScheduler) {

        ComplianceRuleScheduler scheduler = taskItemScheduler.getScheduler();

        // A null scheduler, or one whose type list does not cover this exception's type, puts no
        // time restriction on the item.
        if (scheduler == null) {
            return true;
        }

        if (!schedulerTypeMatches(taskItemScheduler.getScheduler().getType(), taskItemScheduler.getType())) {
            return true;
        }

        LocalDateTime localDateTime = timeService.localDateTime(scheduler.getTimeZone());
        DayOfWeek dayOfWeek = localDateTime.getDayOfWeek();
        // Seconds are dropped, e.g. 14:30:59 gives 14*60+30 = 870.
        int minuteOfTheDay = localDateTime.getHour() * 60 + localDateTime.getMinute();
        for (TimeFrame timeFrame : scheduler.getTimeFrames()) {
            if (dayOfWeek.equals(timeFrame.getDayOfWeek())) {
                // Both bounds are inclusive and only frames for today's day of week count, e.g. a
                // Monday frame from 840 to 900 covers Monday 14:00 through 15:00, so 870 falls
                // inside.
                if (minuteOfTheDay >= timeFrame.getStartMinuteOfTheDay() && minuteOfTheDay <= timeFrame.getEndMinuteOfTheDay()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean schedulerTypeMatches(String schedulerType, ComplianceExceptionType exceptionType) {
        boolean schedulerMatches = false;
        // The type is a comma-separated list with no trimming; ALL matches every exception type,
        // WRONG_TOOL_VERSION matches only that type, and any other constant leaves the result
        // unchanged.
        for (String schedulerTypeItem : schedulerType.split(",")) {
            TimeFramesSchedulerBo.ExceptionType exceptionTypeAsEnum = TimeFramesSchedulerBo.ExceptionType.valueOf(schedulerTypeItem);
            switch (exceptionTypeAsEnum) {
                case WRONG_TOOL_VERSION:
                    if (exceptionType.equals(ComplianceExceptionType.WRONG_TOOL_VERSION)) {
                        schedulerMatches = true;
                    }
                    break;
                case ALL:
                    schedulerMatches = true;
                    break;
            }
        }
        return schedulerMatches;
    }

}
