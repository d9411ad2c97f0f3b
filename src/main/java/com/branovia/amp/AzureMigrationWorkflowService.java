/*
 * Declares the calls through which AzureMigrationWorkflow entities and their projects,
 * credentials, proxies and Azure or HTTP clients are read and changed. Workflow ids come as a
 * boxed Long in some methods and a primitive long in others. Only the Long forms can take null. A
 * null Long passed on to a long parameter is unboxed and throws NullPointerException.
 */
package com.branovia.amp;

import com.branovia.amp.auth.AzureDeviceAuthInfoForUser;
import com.branovia.azureclient.AzureMigrationClient;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;

import java.io.IOException;
import java.util.Collection;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Operations on AzureMigrationWorkflow records, addressed by workflow id.
 */
public interface AzureMigrationWorkflowService {

	AzureMigrationWorkflow getWorkflow(Long workflowId);

	AzureMigrationWorkflow getWorkflowWithLastActivityAndSelectedProject(Long workflowId);

	AzureDeviceAuthInfoForUser getOrCreateAzureUserCode(Long workflowId);

	void expectAuthRedirectPopupRequest(Long workflowId, String interactionId);

	void acknowledgeAuthRedirectPopup(Long workflowId, String interactionId);

	AzureMigrationWorkflow clearCodeIfExpiredAndGetWorkflow(Long workflowId);

	/**
	 * isLoadingNow is a boxed Boolean, so callers can pass null. The resulting load status is
	 * returned.
	 */
	AzureMigrationProjectLoadStatus setProjectLoadStatus(long workflowId, Boolean isLoadingNow, AzureMigrationProjectLoadStatus loadProjectsStatus);
	
	Collection<AzureMigrationWorkflow> getAllWorkflowsWithSelectedProjectVmCounts();
	
	Collection<AzureMigrationProject> getProjectsWithGroupVmCountForWorkflow(Long workflowId);
	
	void refreshAuthTokenIfNeededOnAllProjects();

	/**
	 * The password arrives as a plain String, while the workflow entity holds the vCenter password
	 * as a SecureString.
	 */
	void updateVcenterCredentials(long id, String vcenterHostname, String vcenterUsername, String vcenterPassword);

	VCenterDiscoverySource getWorkflowVcenter(long workflowId);

	void updateWindowsCredentials(long id, String winUsername, String winPassword);

	void updateLinuxCredentials(long id, String linUsername, String linPassword);

	/**
	 * Selects one project by id and the group ids to use within it.
	 */
	void updateSelectedProjectAndGroups(Long id, long projectId, long[] groupIds);

	void startAgentPush(long workflowId);

	void cancelAgentPush(long workflowId);

	AzureMigrationClient getAzureClientForWorkflow(long workflowId);

	/**
	 * CloseableHttpClient implements Closeable, so the returned client can be used in
	 * try-with-resources.
	 */
	CloseableHttpClient getHttpClientForWorkflowNetworkTest(long workflowId);

	void setIsTestingNetworkAfterConfigChange(long workflowId, boolean isTestingNetworkNow);

	void removeUnreachableAzureStatus(long workflowId);

	/**
	 * Records Azure as unreachable, taking the IOException from the failed attempt.
	 */
	void setUnreachableAzureStatus(long workflowId, IOException exception);

	/**
	 * Takes no workflow id, unlike most methods here.
	 */
	void clearPendingStates();

	void removeAzureProxy(long workflowId);

	/**
	 * The proxy password arrives as a plain String, while the entity stores proxy passwords as
	 * SecureString.
	 */
	void updateAzureProxy(long workflowId, String proxyUrl, String username, String password);

	void removeAgentProxy(long workflowId);

	void updateAgentProxy(long workflowId, String proxyUrl, String username, String password);

	/**
	 * This method and isUserAllowed take no workflow id, so their answers cannot depend on a
	 * particular workflow.
	 */
	boolean isFeatureEnabled();

	Collection<AzureMigrationWorkflow> getAllWorkflowsUnauthenticated();

	boolean isUserAllowed();
	
	String getLoggedInUsername(Long workflowId);
}
