/*
 * Routes each incoming request to a cached per-server state object, which then executes it. The
 * target is chosen in order of precedence. An agent task item comes first: backend actions look up
 * a backend server, and other actions use the task's endpoint machine. An endpoint files task
 * comes next, resolved by loading its server. The request's vlink id is the fallback. An
 * unresolved target marks the request failed, and a resolved one learns the request's agent before
 * dispatch.
 */
package com.branovia.es.sm;

import com.branovia.es.cache.CacheHelper;
import com.branovia.es.cache.ServerCacheMap;
import com.branovia.es.data.Agent;
import com.branovia.es.data.AgentStateEnum;
import com.branovia.es.data.Request;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.utils.Localizer;
import com.branovia.vmanage.server.service.EndpointServerComponent;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller, which dispatches a received command to the suitable Vlink state machine.
 * 
 */
public class Controller {

	/**
	 * Per-instance logger named after the runtime class.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public void sendForExecution(Request command) {

		// The helper is closed by try-with-resources, whether dispatch returns or throws.
		try (MdcHelper mdc = MdcHelper.get()) {

			mdc.setRequestContext(command);
			sendForExecutionUnderMdc(command);
		}
	}

	private void sendForExecutionUnderMdc(Request command) {

		ServerCacheMap serverCacheMap = CacheHelper.getInstance().getServerCacheMap();

		AgentTaskItem agentTaskItem = command.getAgentTaskItem();

		EndpointFilesTask endpointFilesTask = command.getEndpointFilesTask();

		BaseVlinkState endpointServer;

		// An agent task item wins over an endpoint files task, even when both are set.
		if (agentTaskItem != null) {

			AgentTaskAction action = agentTaskItem.getTask().getAction();

			if (action.isBackendAction())
				endpointServer = getBackendByAgentTaskItem(serverCacheMap, agentTaskItem);
			else{
				EndpointServer endPoint= agentTaskItem.getEndpointServer();

				// Non-backend actions route to the core server of the task's endpoint machine.
				endpointServer = serverCacheMap.getServerByCoreServerId(endPoint.getMachineId().getCoreServerId());
			}

		} else if (endpointFilesTask != null) {

			long endpointServerId = endpointFilesTask.getKey().getEndpointServerId();

			// The component is fetched from the Spring container on every call.
			EndpointServerComponent endpointServerComponent = SpringBeanContainer.getInstance().getBean(EndpointServerComponent.class);
			
			EndpointServer server = endpointServerComponent.getEndpointServer(endpointServerId);
			
			endpointServer = serverCacheMap.getServerByCoreServerId(server.getMachineId().getCoreServerId());
 
		} else
			endpointServer = serverCacheMap.getServerByCoreServerId(command.getVlinkId());

		// Null here means the cache has no entry for the id, or the backend lookup matched
		// nothing.
		if (endpointServer == null) {
			logger.warn("Just got an unidentified vm request:"
					+ command.getVlinkId());

			command.setErrorData(Localizer.getMessage("unidentified_vm", "Just got an unidentified vm request:"
							+ command.getVlinkId(), new String[] { command.getVlinkId() }));

			command.setResultStatus(ResultTypeEnum.Failed);

			// With no server to run on, the request's agent is reported as not installed.
			if (command.getAgent() != null)
				command.getAgent()
						.setStatus(AgentStateEnum.NOT_INSTALLED);

			return;
		}

		if (command.getAgent() != null) {

			Agent agent = endpointServer.getAgent(command.getAgent().getName(),
					command.getAgent().getVersion());

			// The agent is matched by name and version, and added only when that lookup returns
			// null.
			if (agent == null) {

				endpointServer.addAgent(command.getAgent());

			}
		}

		endpointServer.sendForExecution(command);
	}

	private BaseVlinkState getBackendByAgentTaskItem(
			ServerCacheMap serverCacheMap, AgentTaskItem agentTaskItem) {

		BaseVlinkState endpointServer=null;

		AgentTaskAction action = agentTaskItem.getTask().getAction();

		switch (action) {

		// REGISTER falls through, so it resolves the same way as SET_GROUPS, via the package's
		// backend.
		case REGISTER:

		case SET_GROUPS:

			AgentPackage agentPackage = agentTaskItem.getAgentPackage();

			if (agentPackage != null) {

				EndpointServer backend = agentPackage.getBackend();

				if (backend != null)
					endpointServer = serverCacheMap
							.getServerByCoreServerId(backend.getCoreServerId());
			}
			break;

		case DEREGISTER:

			EndpointServer endpointServerFromTaskItem = agentTaskItem
					.getEndpointServer();

			if (endpointServerFromTaskItem != null) {

				Set<EndpointVagent> agentInstallations = endpointServerFromTaskItem
						.getAgentInstallations();

				// Every installation is visited. A later match replaces an earlier one, so the
				// last matching installation with a backend decides.
				for (EndpointVagent installation : agentInstallations) {

					endpointServer = getBackendByInstallation(serverCacheMap,
							agentTaskItem, endpointServer, installation);
				}
			}
			break;

		// Any other backend action yields null, which leads the caller into its failure path.
		default:
			break;
		}

		return endpointServer;
	}

	/**
	 * Returns the installation's backend server when its agent equals the task's agent and a
	 * backend is set; otherwise returns endpointServer unchanged. For example, with installations
	 * A (match, backend 5) then B (no match), the result stays server 5.
	 */
	private BaseVlinkState getBackendByInstallation(
			ServerCacheMap serverCacheMap, AgentTaskItem agentTaskItem,
			BaseVlinkState endpointServer, EndpointVagent installation) {

		com.branovia.core.agents.entities.Agent agentFromInstallation = installation
				.getAgent();

		if (agentFromInstallation != null) {

			com.branovia.core.agents.entities.Agent agentFromTaskItemAgent = agentTaskItem
					.getAgent();

			// equals is called on the installation's agent, so a null task agent never matches.
			if (agentFromInstallation.equals(agentFromTaskItemAgent)) {

				EndpointServer backend = installation.getBackend();

				if (backend != null)
					return serverCacheMap.getServerByCoreServerId(backend
							.getCoreServerId());
			}
		}
		
		return endpointServer;
	}

}
