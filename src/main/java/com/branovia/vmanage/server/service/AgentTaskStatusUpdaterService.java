package com.branovia.vmanage.server.service;

import com.branovia.core.activities.services.ActivityUpdaterService;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskStatusCounter;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.vmanage.server.client.events.RefreshEvent;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class AgentTaskStatusUpdaterService {

	@Autowired
	private ActivityUpdaterService activityUpdaterService;

	@Autowired
	@Lazy
	private AgentTaskItemService agentTaskItemService;

	/**
	 * Processes the added and changed ids of a refresh event. Only a task whose items have all
	 * reached a final state is passed on as completed or failed.
	 */
	public void updateRefreshActivityTaskEvent(RefreshEvent event) {

		// An id listed as both added and changed is checked twice.
		List<Long> ids = new ArrayList<>();

		// Take all of the added + changed ids
		ids.addAll(event.getDetails().getAdded());
		ids.addAll(event.getDetails().getChanged());

		for (Long id : ids) {

			// No need to update an already completed / failed agent task which updated
			// before
			AgentTask agentTask = getAgentTask(id);
			if (agentTask == null || AgentTaskStatus.COMPLETED.equals(agentTask.getStatus())
					|| AgentTaskStatus.FAILED.equals(agentTask.getStatus())) {
				// Skip this id, no further update is needed for it
				continue;
			}

			// Derived from the task's item status counters rather than the stored status, which
			// may still show the task as running.
			AgentTaskStatus currentStatus = getStatusByAgentStatusCounter(agentTask);
			// IN_PROGRESS and NONE are not written back, so such a task is checked again on a
			// later event.
			if (AgentTaskStatus.COMPLETED.equals(currentStatus) || AgentTaskStatus.FAILED.equals(currentStatus)) {

				activityUpdaterService.updateCompletedOrFailedAgentTask(id, currentStatus);
			}
		}
	}

	private AgentTask getAgentTask(Long id) {
		return agentTaskItemService.getAgentTask(id, false);
	}

	/**
	 * The first QUEUED counter gives IN_PROGRESS and the first UNKNOWN or SCHEDULED gives NONE,
	 * stopping the scan. CANCELLED counts as a failure.
	 */
	private AgentTaskStatus getStatusByAgentStatusCounter(AgentTask agentTask) {
		AgentTaskStatus agentTaskStatus = null;
		int numberOfFailed = 0;
		// Check if items are still pending, or whether failures occurred or all completed
		// successfully
		List<AgentTaskStatusCounter> agentTaskStatusCounter = agentTaskItemService
				.getAgentTaskStatusCounterByAgentTask(agentTask);
		for (AgentTaskStatusCounter counter : agentTaskStatusCounter) {
			switch (counter.getAgentTaskItemStatus()) {
			case QUEUED:
				agentTaskStatus = AgentTaskStatus.IN_PROGRESS;
				break;
			case UNKNOWN:
			case SCHEDULED:
				agentTaskStatus = AgentTaskStatus.NONE;
				break;
			case CANCELLED:
				numberOfFailed++;
				break;
			case FAILED:
				numberOfFailed++;
				break;
			default:
				break;
			}

			// A pending item decides the status of the whole task
			if (agentTaskStatus != null
					&& (AgentTaskStatus.IN_PROGRESS.equals(agentTaskStatus) || AgentTaskStatus.NONE.equals(agentTaskStatus))) {
				return agentTaskStatus;
			}
		}

		// One failed or cancelled counter makes the whole task FAILED. An empty counter list gives
		// COMPLETED.
		if (numberOfFailed > 0) {
			agentTaskStatus = AgentTaskStatus.FAILED;
		} else {
			agentTaskStatus = AgentTaskStatus.COMPLETED;
		}
		return agentTaskStatus;
	}
}
