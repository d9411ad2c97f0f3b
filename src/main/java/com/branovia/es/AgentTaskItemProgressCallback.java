/*
 * Callback contract for reporting agent task item progress: general item updates, verification
 * script results and automation task results.
 */
package com.branovia.es;

import com.branovia.model.AgentTaskItem;
import com.branovia.vlink.VlinkProtocol;

public interface AgentTaskItemProgressCallback {

	void onAgentTaskItemUpdated(AgentTaskItem agentTaskItem);

	void onVerificationScriptUpdate(VlinkProtocol.RunnableResult res, AgentTaskItem item);

	void onAutomationTaskUpdate(VlinkProtocol.RunnableResult scriptResForUI, AgentTaskItem agentTaskItem);
	
}
