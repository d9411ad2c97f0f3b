/*
 * Builds Request commands with ids that end in "-R". The id is either a random UUID or the id of
 * an agent task item.
 */
package com.branovia.es.data;

import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.vmanage.server.service.TargetFilesComponent;

import java.util.UUID;

public class Request extends Command {
	private static final long serialVersionUID = 5585954834340097474L;
	
	@Override
	public String toString() {
		return super.toString() + "Request [vlinkServerId=" + getVlinkId() + "]";
	}
	
	/**
	 * Adds the "-R" suffix to a random UUID, for example "<uuid>-R".
	 */
	private static String generateUuid() {
		return UUID.randomUUID().toString() + "-R";
	}
	
	public Request(String vlinkServerId, ActionTypeEnum action) {
		super(generateUuid(), null, action, vlinkServerId);
	}
	
	/**
	 * Takes a caller-supplied id and marks the result as InProcess right away.
	 */
	public Request(String uuid, String vlinkServerId, ActionTypeEnum action) {
		super(uuid, null, action, vlinkServerId);
		setResultStatus(ResultTypeEnum.InProcess);
	}
	
	public Request(AgentTaskItem item) {
		super(item.getId() + "-R", item);
		// An automation task's script output comes back as a file, fetched under the item's key.
		if (item.getTask() != null && item.getTask().getAction() == AgentTaskAction.RUN_AUTOMATION_TASK && item.getEndpointServer() != null) {
			setEndpointFilesTask(new EndpointFilesTask(TargetFilesComponent.toFetchScriptOutputKey(item.getEndpointServer().getId(), item.getId())));
		}
	}
        
        public Request(EndpointFilesTask item) {
                super(generateUuid() , item);
        }        
}
