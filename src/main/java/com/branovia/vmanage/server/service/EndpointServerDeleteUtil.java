/*
 * Cancels an endpoint server's pending and in-progress agent tasks when that server is removed.
 * Each such task, other than REMOVE_SERVER tasks, is set to FAILED and its unprocessed items to
 * CANCELLED with a localized reason. The ids of changed tasks and items are gathered into two
 * refresh events that are sent together at the end.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class EndpointServerDeleteUtil {

    private static final Logger logger = LoggerFactory.getLogger(EndpointServerDeleteUtil.class);

    @Autowired
    @Lazy
    private ActivityService activityService;

    @Autowired
    private ModelChangeInformer eventGenerator;

    public void delete(EndpointServer endpointServer) {
        terminateAllRunningActivities(endpointServer);
    }

    private void terminateAllRunningActivities(EndpointServer endpointServer) {
        // Only tasks whose status is NONE or IN_PROGRESS are fetched.
        List<AgentTask> tasks = activityService.readByStatusesAndEndpoint(Arrays.asList(AgentTaskStatus.NONE, AgentTaskStatus.IN_PROGRESS), endpointServer);
        String reason = Messages.message("service_task_terminated_on_server_removal");
        DefaultRefreshDetailsEvent taskItemsChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK_ITEM);
        DefaultRefreshDetailsEvent tasksChangedEvent = new DefaultRefreshDetailsEvent(RefreshEventType.ACTIVITY_TASK);
        for (AgentTask task : tasks) {
            // REMOVE_SERVER tasks are left as they are.
            if (AgentTaskAction.REMOVE_SERVER.equals(task.getAction())) {
                continue;
            }

            // Errors are caught for each task, so one failing task does not stop the rest. A
            // task's ids are added only after both update calls succeed.
            try {
                activityService.updateAgentTask(task.getId(), AgentTaskStatus.FAILED);
                activityService.terminateNonProcessedAgentTaskItems(task.getId(), reason, AgentTaskItemStatus.CANCELLED);

                tasksChangedEvent.getChanged().add(task.getId());
                // Every item of the task is reported, including items that were already processed.
                for (AgentTaskItem item : task.getItems()) {
                    taskItemsChangedEvent.getChanged().add(item.getId());
                }

            } catch (Exception e) {
                logger.error("An error has occurred while terminating task '" + task.getId() + "'", e);
            }
        }
        // Called once, even when no task changed, with both events in a single array.
        eventGenerator.modelChanged(new RefreshEventDetails[]{taskItemsChangedEvent, tasksChangedEvent});
    }
}
