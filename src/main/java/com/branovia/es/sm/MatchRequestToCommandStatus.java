/*
 * Applies one connector command status to a request. ABANDONED and FAILED become failures with
 * error data and details, SUCCEEDED becomes success or in-process, and any other status becomes
 * in-process or a timeout; each step is logged. Callers create one instance per command and call
 * handleCommandState, which stores the status fields the helpers read. When the command has an
 * agent, final success or failure copies status from the server's stored agent with the same name
 * and version.
 */
package com.branovia.es.sm;

import com.google.common.base.Strings;
import com.branovia.es.connector.VlinkError;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.Agent;
import com.branovia.es.data.BaseServer;
import com.branovia.es.data.Command;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.service.VLinkExitResultExitCodeConverter;
import com.branovia.utils.Localizer;
import com.branovia.vlink.ChannelCommon;
import com.branovia.vlink.VlinkProtocol;

import java.util.List;

import org.slf4j.Logger;

public class MatchRequestToCommandStatus {

	Agent stateAgent;
	Agent commandAgent;
	Command sourceRequest;
	BaseServer vm;
	VlinkStatus commandsStatus;
	VlinkProtocol.CommandStatus cmdStatus;

	public MatchRequestToCommandStatus(BaseServer vm, Command command, Agent commandAgent) {
		this.sourceRequest = command;
		this.commandAgent = commandAgent;
		this.vm = vm;
		this.stateAgent = null; // should be null initially but safe for NPE
		// Without a command agent the stored agent stays null, and
		// requestAgentsStatusFromStoredAgent returns before it reads it.
		if (null != commandAgent)
			this.stateAgent = vm.getAgent(commandAgent.getName(), commandAgent.getVersion());
	}

	public void handleCommandState(VlinkStatus commandsStatus, VlinkProtocol.CommandStatus cmdStatus) {
		// These are stored first because every helper below reads these fields instead of taking
		// parameters.
		this.commandsStatus = commandsStatus;
		this.cmdStatus = cmdStatus;
		logCommandStatus();

		switch (cmdStatus.getStatus()) {
		case ABANDONED: {
			// The fixed restart message is used only when the public message is null or empty; the
			// detailed message is passed through unchanged.
			String errorMessage = getErrorMessageForAbandonedTask();
			statusNotifyFailedVlinkCommand(errorMessage, getErrorDetailedMessage());
			break;
		}
		case FAILED: {
			statusNotifyFailedVlinkCommand();
			break;
		}
		case SUCCEEDED: {
			statusNotifySuccessVlinkCommand();
			break;
		}
		default: {
			statusNotifyVlinkCommandInProgress();
			break;
		}
		}

	}

	protected String getErrorMessageForAbandonedTask() {
		String errorMessage = getErrorPublicMessage();
		if (Strings.isNullOrEmpty(errorMessage)) {
			errorMessage = "Failed due to connector restart during execution"; // TODO: localization
		}
		return errorMessage;
	}

	private void statusNotifyFailedVlinkCommand() {
		statusNotifyFailedVlinkCommand(getErrorPublicMessage(), getErrorDetailedMessage());
	}

	private void statusNotifyFailedVlinkCommand(String publicMessage, String detailedMessage) {
		sourceRequest.setResultStatus(ResultTypeEnum.Failed);
		logCommandStatus(ResultTypeEnum.Failed, publicMessage);
		requestAgentsStatusFromStoredAgent();
		sourceRequest.setErrorData(publicMessage);
		sourceRequest.setErrorDetails(detailedMessage);
	}

	void statusNotifySuccessVlinkCommand() {
		// Only the last step of a multi-step command completes the request: with current 2 and
		// last 3 it stays InProcess, and with current 3 and last 3 it becomes Success.
		if (cmdStatus.getCommandId().getCmdIndex().getCurrent() == cmdStatus.getCommandId().getCmdIndex().getLast()) {
			sourceRequest.setResultStatus(ResultTypeEnum.Success);
			requestAgentsStatusFromStoredAgent();
			logCommandStatus(ResultTypeEnum.Success, "");
		} else {
			sourceRequest.setResultStatus(ResultTypeEnum.InProcess);
			logCommandStatus(ResultTypeEnum.InProcess, "");
		}
	}

	void statusNotifyVlinkCommandInProgress() {
		// A command still running past the allowed time becomes a TIME_OUT failure; otherwise it
		// stays InProcess.
		if (RequestStateBase.isInProcessTooLong(sourceRequest.getTimeStamp(), sourceRequest)) {
			sourceRequest.setResultStatus(ResultTypeEnum.Failed);
			sourceRequest.setError(VlinkError.Error.TIME_OUT);
			sourceRequest.setErrorData(Localizer.getMessage("command_inprocess_timeout", "TIME_OUT - in process too long "));
			logCommandStatus(ResultTypeEnum.Failed, "(Timeout)");
		} else {
			sourceRequest.setResultStatus(ResultTypeEnum.InProcess);
			logCommandStatus(ResultTypeEnum.InProcess, "(vlink command)");
		}
	}

	protected void logCommandStatus() {
		Logger logger = getLogger();
		if (null == commandAgent) {
			logger.debug("updateActiveCommands:: state (" + getCmdStatusName() + ") ");
			// The exit code is converted and logged only for run-script actions, and only when
			// debug logging is enabled.
			if (sourceRequest != null && (ActionTypeEnum.RUN_SCRIPT.equals(sourceRequest.getAction()) || ActionTypeEnum.RUN_SCRIPT_TO_FILE.equals(sourceRequest.getAction())) && logger.isDebugEnabled()) {
			    VLinkExitResultExitCodeConverter vLinkExitResultExitCodeConverter = new VLinkExitResultExitCodeConverter();
			    long exitCode = vLinkExitResultExitCodeConverter.convert(cmdStatus.getRunnableResult().getExitCode());
			    logger.debug("Result of run script: {}", exitCode);
			}
		} else {
			String[] agentArgs = retrieveAgentParam(commandsStatus.getAgentsStatus().getAgentStatusList(), commandAgent);
			// agentArgs holds name, current state and expected state, so index 2 is logged as the
			// request state and index 1 as the current state.
			logger.debug("updateActiveCommands  {}  |  request state  {} current state {}", getCmdStatusName(), agentArgs[2], agentArgs[1]);
		}
	}

	protected static String[] retrieveAgentParam(List<VlinkProtocol.AgentStatus> agentStatusList, Agent agent) {
		if (agent != null) {
			// The first status whose payload name equals the agent name is used; a null agent or
			// no match returns three "Not Found" entries, so the caller can still index into the
			// array.
			for (VlinkProtocol.AgentStatus myAgent : agentStatusList) {
				if (agent.getName().equals(myAgent.getVagentData().getPackageId().getId().getPayloadName())) {
					return new String[] { agent.getName(), myAgent.getCurrentState().name(), myAgent.getExpectedState().name() };
				}
			}
		}
		return new String[] { "Not Found", "Not Found", "Not Found" };
	}

	void logCommandStatus(ResultTypeEnum state, String addedMsg) {
		int stepId = commandStepId();
		Object[] arguments = { state.name(), addedMsg, stepId, getCmdStatusName(), cmdStatus.getError().getErrorCode().name(), getErrorPublicMessage() };
		// Failures log at warn so they appear with debug off; every other state logs at debug.
		if (state == ResultTypeEnum.Failed)
			getLogger().warn("CommandStepsLog:: {} {} | step ({}) |  {} | {} | {}", arguments);
		else
			getLogger().debug("CommandStepsLog:: {} {} | step ({}) |  {} | {} | {}", arguments);
	}

	private int commandStepId() {
		int stepId = 1;
		ChannelCommon.CommandId.CommandIndex cmdIndex = cmdStatus.getCommandId().getCmdIndex();
		// Defaults to step 1 when the status carries no command index.
		if (cmdIndex != null)
			stepId = cmdIndex.getCurrent();
		return stepId;
	}

	private String getCmdStatusName() {
		return cmdStatus.getStatus().name();
	}

	private String getErrorPublicMessage() {
		return cmdStatus.getError().getPublicMessage();
	}

	private Logger getLogger() {
		return RequestStateBase.logger;
	}

	private Agent getStoredAgent() {
		return stateAgent;
	}

	private void requestAgentsStatusFromStoredAgent() {
		if (null == commandAgent)
			return;
		commandAgent.setStatus(getStoredAgent().getStatus());
		commandAgent.setCommandStatus(getStoredAgent().getCommandStatus());

	}

	private String getErrorDetailedMessage() {
		return cmdStatus.getError().getDetailedMessage();
	}

}
