package com.branovia.es;

import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointFilesTask;

import java.io.InputStream;
import java.util.List;

public interface ExecutionServerService {
	
	/**
	 * Bean name for the agent task item progress callback.
	 */
	public static final String PROGRESS_CALLBACK_BEAN_NAME = "agentTaskItemProgressCallback";
	/**
	 * Configure the service 
	 */
	void configure(EsConfig esConfig);
	
	/**
	 * Get the service status
	 */
	StatusData getStatus();	
	
	
	/**
	 * Collect file info from agent or cloudlink EndPointServer
	 * 
	 * @param isAgent if this flag is true, start message will contain collect site
	 * @param data - the data for collecting
	 * @param remoteEsId if this is a cloudlink endpoint server this is the machineId.If it is to agent then the agent id 
	 * @return the list of the collect files results
	 */
	List[] getFilesToArchive(boolean isAgent, InputStream data, String remoteEsId);
	
	/**
	 * Remove endpoint server
	 * @param endpointServerId
	 */
	void removeEndpointServer(long endpointServerId);

	void setCredentialsOnMachine(EsMachine machine);

	/**
	 * Overloads: one runs an agent task item, the other an endpoint files task.
	 */
	void execute(AgentTaskItem agentTaskItem);
	
	void execute(EndpointFilesTask endpointFilesTask);


}
