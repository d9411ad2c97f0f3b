/*
 * Each callback copies fields of the reported item into exactly one service. The item status
 * update returns quietly when the item has been deleted. The verification and automation updates
 * write only when the item has a script or an activity to receive the result. The services are
 * injected lazily, so Spring hands in proxies and resolves the real beans at first use.
 */
package com.branovia.es.server.service;

import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.es.AgentTaskItemProgressCallback;
import com.branovia.es.ExecutionServerService;
import com.branovia.management.services.VerificationScriptService;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.vlink.VlinkProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Writes the progress of an agent task item, as the execution server's state machine reports it,
 * to the database: the item's status (and with it its task's), a verification script's result, and
 * an automation task activity's exit code and output.
 */
@Component(ExecutionServerService.PROGRESS_CALLBACK_BEAN_NAME)
public class AgentTaskItemProgressCallbackImpl implements AgentTaskItemProgressCallback {

	private static final Logger logger = LoggerFactory.getLogger(AgentTaskItemProgressCallbackImpl.class);

	@Autowired
	@Lazy
	private ActivityService activityService;

	@Autowired
	@Lazy
	private VerificationScriptService verificationScriptService;

	@Autowired
	@Lazy
	private AutomationTaskActivityService automationTaskActivityService;

	@Override
	public void onAgentTaskItemUpdated(AgentTaskItem agentTaskItem) {
		// An item without an agent is reported with a null agent name instead of failing.
		String agentName = agentTaskItem.getAgent() != null ? agentTaskItem.getAgent().getName() : null;
		try {
			// The endpoint server is dereferenced without a check, so every reported item must
			// carry one.
			activityService.updateTaskByItemId(agentTaskItem.getId(), agentTaskItem.getEndpointServer().getMachineId(), agentName, null,
					agentTaskItem.getStatus(), agentTaskItem.getErrorData(), agentTaskItem.getFailureReason());
		} catch (ElementNotFoundException e) {
			// The update is lost, but the exception stops here and does not reach the reporting
			// caller.
			logger.warn("Agent task item {} is no longer in the database: {}", agentTaskItem.getId(), e.getMessage());
		}
	}

	@Override
	public void onVerificationScriptUpdate(VlinkProtocol.RunnableResult res, AgentTaskItem item) {
		// Items without a verification script ignore the result entirely.
		if (item.getVerificationScript() != null) {
			verificationScriptService.update(item.getVerificationScript().getId(), res.getExitCode(), res.getOutMsg());
		}
	}

	@Override
	public void onAutomationTaskUpdate(VlinkProtocol.RunnableResult scriptResForUI, AgentTaskItem agentTaskItem) {
		// The lookup guards the update, so items that belong to no automation task activity are
		// skipped rather than failing inside findByAgentTaskItemAndUpdate.
		if (automationTaskActivityService.getActivityByAgentTaskItem(agentTaskItem.getId()) != null) {
			// The int exit code is widened to long for the activity's field.
			automationTaskActivityService.findByAgentTaskItemAndUpdate(agentTaskItem.getId(), (long) scriptResForUI.getExitCode(),
					scriptResForUI.getOutMsg());
		}
	}
}
