/*
 * Converts endpoint servers and automation task activities into the DTOs the REST layer returns,
 * and caps activity output text. Each toDto overload copies plain fields from the entity and fills
 * the rest from lookups: tag, link and counter suppliers keyed by server id for servers, and a
 * links supplier keyed by an id array for activities. Activity state comes from the shared
 * activity util, while server state is derived here from power, credential and vLink status. The
 * readiness details overload runs the activity output through formatOutput before copying its
 * content and full-output flag.
 */
package com.branovia.automation.tasks.services;

import static com.branovia.automation.tasks.dtos.AutomationTaskActivityState.COMPLETED;
import static com.branovia.automation.tasks.dtos.AutomationTaskActivityState.IN_PROGRESS;
import static com.branovia.automation.tasks.dtos.AutomationTaskActivityState.PENDING;

import com.branovia.automation.tasks.AutomationTaskActivityDto;
import com.branovia.automation.tasks.dtos.AutomationServerDto;
import com.branovia.automation.tasks.dtos.AutomationServerState;
import com.branovia.automation.tasks.dtos.AutomationTaskActivityDetailsDto;
import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.dtos.ReadinessTaskActivityDetailsDto;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.utils.AutomationTaskActivityUtil;
import com.branovia.core.tags.dtos.TagDto;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.vmanage.server.rest.Entity;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AutomationServerAndActivityConverter {

	/**
	 * Supplies the activity state for both activity conversions, so the list view and the
	 * readiness view compute it the same way.
	 */
	@Autowired
	private AutomationTaskActivityUtil activityUtil;

	/**
	 * Upper bound, in characters, on the text formatOutput returns, with the three-dot marker
	 * counted.
	 */
	private static final int MAX_OUTPUT_LEN = 500000;

	/**
	 * Calls each supplier once with the server id. The counters result may be null, but the links
	 * result must not be, because its url and links are read unconditionally.
	 */
	public AutomationServerDto toDto(
			final EndpointServer from,
			final Function<Long, List<TagDto>> tagsSupplier,
			final Function<Long, Entity> linksSupplier,
			final Function<Long, Map<AutomationTaskActivityState, Integer>> countersSupplier
			) {
		final Long id = from.getId();
    	final Entity links = linksSupplier.apply(id);
    	final Map<AutomationTaskActivityState, Integer> counters = countersSupplier.apply(id);
        final AutomationServerDto server = new AutomationServerDto()
    		.setId(id)
    		.setName(from.getName())
    		.setOsName(from.getOsName().name())
    		.setState(calculateState(from))
    		.setTags(tagsSupplier.apply(id))
    		;
        // A null counter map leaves the three task counts unset, while a map that lacks a state
        // yields 0 for that count.
        if (counters != null) {
	        server
	        	.setNumPendingTasks(counters.getOrDefault(PENDING, 0))
	        	.setNumRunningTasks(counters.getOrDefault(IN_PROGRESS, 0))
	        	.setNumCompletedTasks(counters.getOrDefault(COMPLETED, 0));
        }
        server
        	.setUrl(links.getUrl())
        	.setLinks(links.getLinks());

        return server;
	}

	/**
	 * The state starts at POWERED_OFF and is only refined when power is ON. Invalid credentials
	 * win over any vLink status, and an installed vLink then picks CONNECTED or DISCONNECTED. For
	 * example, a powered-on server with valid credentials and no installed vLink stays POWERED_ON.
	 */
	private AutomationServerState calculateState(final EndpointServer from) {
		AutomationServerState state = AutomationServerState.POWERED_OFF;
		if (EndpointServerPowerState.ON.equals(from.getPowerState())) {
			state = AutomationServerState.POWERED_ON;
			if (EndpointServerStatus.INVALID_CREDENTIALS.equals(from.getStatus())) {
				state = AutomationServerState.BAD_CREDENTIALS;
			} else if (VLinkStatus.INSTALLED.equals(from.getVlinkStatus())) {
				state = VLinkState.CONNECTED.equals(from.getVlinkState())
						? AutomationServerState.CONNECTED
						: AutomationServerState.DISCONNECTED;
			}
		}
		return state;
	}

	/**
	 * The links supplier receives a three-element array of activity id, task id and endpoint
	 * server id, in that order.
	 */
	public AutomationTaskActivityDto toDto(
			final AutomationTaskActivity from,
			final Function<Long[], Entity> linksSupplier
			) {
		final Long id = from.getId();
		final AutomationTask automationTask = from.getTask();
		final AgentTaskItem agentTaskItem = from.getAgentTaskItem();
		final EndpointServer endpointServer = agentTaskItem.getEndpointServer();
		// A deleted server leaves a null server id, both in the links array and in the DTO, and a
		// placeholder server name.
		final Long endpointServerId = endpointServer == null ? null : endpointServer.getId();
    	final Entity links = linksSupplier.apply(new Long[] {id, automationTask.getId(), endpointServerId});
    	// The start date is read unconditionally. The end time stays null while the agent task
    	// item has no end date, and the started-by name comes from the creator of the item's
    	// parent task activity.
    	final AutomationTaskActivityDto activityDto = new AutomationTaskActivityDto()
   			.setId(from.getId())
			.setTaskName(automationTask.getName())
			.setTaskId(automationTask.getId())
			.setServerName(endpointServer == null ?  "Server was deleted !" : endpointServer.getName())
			.setServerId(endpointServerId)
			.setState(activityUtil.calculateState(from))
			.setStartedBy(agentTaskItem.getTask().getActivity().getCreateUser().getFullName())
			.setStartTime(agentTaskItem.getStartDate().getTime())
			.setEndTime(agentTaskItem.getEndDate() == null ? null : agentTaskItem.getEndDate().getTime())
			.setExitCode(from.getExitCode())
			.setExitStatus(from.getExitStatus())
			;
		activityDto
			.setUrl(links.getUrl())
			.setLinks(links.getLinks());

		return activityDto;
	}

	/**
	 * Builds the readiness view of one activity; replaceSpecialCharsInOutput is passed on to
	 * formatOutput, where null counts as false.
	 */
	public ReadinessTaskActivityDetailsDto toDto(final AutomationTaskActivity from, final Boolean replaceSpecialCharsInOutput) {
		final AutomationTask automationTask = from.getTask();
		final AgentTaskItem agentTaskItem = from.getAgentTaskItem();
		final EndpointServer endpointServer = agentTaskItem.getEndpointServer();
		final Long endpointServerId = endpointServer == null ? null : endpointServer.getId();
		final AutomationTaskActivityDetailsDto automationTaskActivityDetailsDto = formatOutput(from.getOutput(), replaceSpecialCharsInOutput);

		return new ReadinessTaskActivityDetailsDto()
			.setTaskActivityID(from.getId())
			.setTaskId(automationTask.getId())
			.setTaskName(automationTask.getName())
			.setServerId(endpointServerId)
			.setServerName(endpointServer == null ?  "Server was deleted !" : endpointServer.getName())
			.setState(activityUtil.calculateState(from))
			.setStartedBy(agentTaskItem.getTask().getActivity().getCreateUser().getFullName())
			.setStartTime(agentTaskItem.getStartDate().getTime())
			.setExitCode(from.getExitCode())
			.setContent(automationTaskActivityDetailsDto.getContent())
			.setFullOutput(automationTaskActivityDetailsDto.isFullOutput())
		;
	}

	/**
	 * Null output becomes an empty result still flagged as full. Text longer than MAX_OUTPUT_LEN
	 * is cut to 499997 characters plus "...", which makes exactly 500000, and fullOutput turns
	 * false. A 600000-character output therefore comes back as 500000 characters.
	 */
	public AutomationTaskActivityDetailsDto formatOutput(String output, final Boolean replaceSpecialChars) {
		boolean fullOutput = true;

		if (output == null) {
			output = "";
		} else {
			if (output.length() > MAX_OUTPUT_LEN) {
				fullOutput = false;
				output = output.substring(0, MAX_OUTPUT_LEN - 3) + "...";
			}
			// Truncation runs first, so collapsing line breaks can leave the result shorter than
			// the cap. Each LF or CRLF, together with the whitespace around it, becomes one space:
			// "a \r\n  b" becomes "a b".
			if (Boolean.TRUE.equals(replaceSpecialChars)) {
				output = output.replaceAll("\\s*\r?\n\\s*", " ");
			}
		}

		return new AutomationTaskActivityDetailsDto()
				.setContent(output)
				.setFullOutput(fullOutput)
			;
	}

	/**
	 * Fills only the task and server ids and names; no activity, state, time or output fields are
	 * set.
	 */
	public ReadinessTaskActivityDetailsDto toDto(final EndpointServer endpointServer, final AutomationTask automationTask) {
		return new ReadinessTaskActivityDetailsDto()
			.setTaskId(automationTask.getId())
			.setTaskName(automationTask.getName())
			.setServerId(endpointServer.getId())
			.setServerName(endpointServer.getName())
			;
	}

}
