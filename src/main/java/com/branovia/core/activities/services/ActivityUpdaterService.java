/*
 * Exposes on its own the completed-or-failed task update that ActivityService also declares.
 */
package com.branovia.core.activities.services;

import com.branovia.model.shared.AgentTaskStatus;

public interface ActivityUpdaterService {

	void updateCompletedOrFailedAgentTask(Long id, AgentTaskStatus status);

}
