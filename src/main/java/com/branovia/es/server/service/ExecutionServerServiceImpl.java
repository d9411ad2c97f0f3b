package com.branovia.es.server.service;

import com.branovia.es.EsConfig;
import com.branovia.es.EsMachine;
import com.branovia.es.ExecutionServerService;
import com.branovia.es.StatusData;
import com.branovia.es.data.Request;
import com.branovia.es.sm.Controller;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointFilesTask;

import java.io.InputStream;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Hands agent task items and endpoint files tasks to the execution server: each becomes a request
 * that the controller dispatches to the state machine of its endpoint server, which turns it into
 * vlink commands for the connector's next status or long-poll exchange. Progress comes back through
 * the {@link com.branovia.es.AgentTaskItemProgressCallback} and
 * {@link com.branovia.es.FilesTaskProgressCallback} beans.
 */
@Service
public class ExecutionServerServiceImpl implements ExecutionServerService {

	private final Controller controller = new Controller();

	@Override
	public void execute(AgentTaskItem agentTaskItem) {
		controller.sendForExecution(new Request(agentTaskItem));
	}

	@Override
	public void execute(EndpointFilesTask endpointFilesTask) {
		controller.sendForExecution(new Request(endpointFilesTask));
	}

	// No file of the program calls the members below; they have no behaviour here.

	@Override
	public void configure(EsConfig esConfig) {
		throw new UnsupportedOperationException("configure is not used by this server");
	}

	@Override
	public StatusData getStatus() {
		throw new UnsupportedOperationException("getStatus is not used by this server");
	}

	@Override
	public List[] getFilesToArchive(boolean isAgent, InputStream data, String remoteEsId) {
		throw new UnsupportedOperationException("getFilesToArchive is not used by this server");
	}

	@Override
	public void removeEndpointServer(long endpointServerId) {
		throw new UnsupportedOperationException("removeEndpointServer is not used by this server");
	}

	@Override
	public void setCredentialsOnMachine(EsMachine machine) {
		throw new UnsupportedOperationException("setCredentialsOnMachine is not used by this server");
	}
}
