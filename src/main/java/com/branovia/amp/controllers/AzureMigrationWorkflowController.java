/*
 * REST endpoints under BASE_URL drive an Azure migration workflow: the feature flag, workflow and
 * project listings, Azure device-code authentication, proxy and vCenter settings, and starting,
 * polling and cancelling an agent push run. Every handler passes the workflow id to the service
 * for state and to the converter for response objects; the controller keeps no state of its own.
 * For authentication, the frontend first posts to before-azure-auth-page with an interaction id.
 * It then opens azure-auth-page with the same id, which obtains a user code, acknowledges the
 * popup and redirects to a posting page or an error page. Incoming passwords go through
 * processIncomingPassword, so a placeholder value reaches the service as null.
 */
package com.branovia.amp.controllers;

import com.branovia.amp.AzureDeviceAuthStatus;
import com.branovia.amp.AzureMigrationProject;
import com.branovia.amp.AzureMigrationWorkflow;
import com.branovia.amp.AzureMigrationWorkflowService;
import com.branovia.amp.ReadyToPollProjectsEvent;
import com.branovia.amp.auth.AzureDeviceAuthInfoForUser;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.rest.RestUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController()
@RequestMapping(AzureMigrationWorkflowController.BASE_URL)
public final class AzureMigrationWorkflowController {
  private static final Logger logger = LoggerFactory.getLogger(AzureMigrationWorkflowController.class);

  /**
   * Public and constant because the class-level RequestMapping reads it, so every handler path
   * below is relative to this prefix.
   */
  public static final String BASE_URL = "/experimental/amp/";

  /**
   * Webapp page that receives the device code and verification URL as query parameters.
   */
  private static final String AZURE_AUTH_POSTING_PAGE = "/azureDeviceAuth.html";

  /**
   * Page the popup is sent to when no usable user code could be obtained.
   */
  private static final String AZURE_UNREACHABLE_ERROR_PAGE = "/azureNotReachableError.html";

  @Autowired
  private AzureMigrationWorkflowService service;
  @Autowired
  private AzureMigrationWorkflowConverter converter;
  @Autowired
  private ApplicationEventPublisher eventPublisher;
  @Autowired
  private RestUtils restUtils;


  /**
   * Always throws, so a request here goes through whatever handling the application applies to
   * uncaught exceptions.
   */
  @RequestMapping(value = "generate-test-exception", method = RequestMethod.GET)
  public void throwSomething() {
    throw new ArrayIndexOutOfBoundsException("some exception");
  }

  /** Main AMP feature flag, combined with whether the current user is allowed to use it. */
  @RequestMapping(value = "config/enabled", method = RequestMethod.GET)
  public Map<String, Object> getIsEnabled() {

    // Wrapped in a map so the JSON body is an object such as {"value": true}. Because &&
    // short-circuits, isUserAllowed is not called when the feature is off.
    Map<String,Object> result = new HashMap<String, Object>();
    result.put("value", service.isFeatureEnabled() && service.isUserAllowed());
    return result;
  }

  /** List of the available workflow objects. */
  @RequestMapping(value = "workflows", method = RequestMethod.GET)
  public ValueDto<AzureMigrationWorkflowDto[]> getWorkflows() {

    Collection<AzureMigrationWorkflow> allWorkflows = service.getAllWorkflowsWithSelectedProjectVmCounts();
    // An empty collection is reported as a missing entity rather than returned as an empty array.
    if (allWorkflows.size() == 0) {
      throw new EntityNotFoundException("Azure migration workflow object has not been defined.");
    }

    List<AzureMigrationWorkflowDto> result = new ArrayList<AzureMigrationWorkflowDto>();
    for (AzureMigrationWorkflow workflowState : allWorkflows) {
      result.add(converter.toDto(workflowState));
    }

    final AzureMigrationWorkflowDto[] asArray = result.toArray(new AzureMigrationWorkflowDto[result.size()]);
    return new ValueDto<AzureMigrationWorkflowDto[]>(asArray);
  }

  @RequestMapping(value = "workflows/{workflowId}/projects", method = RequestMethod.GET)
  public ProjectsListDto getAllProjects(@PathVariable Long workflowId) {
    // The workflow supplies the load status and loading flag, while the projects with their group
    // VM counts are fetched in a separate call.
    AzureMigrationWorkflow workflow = service.getWorkflow(workflowId);
    Collection<AzureMigrationProject> projectsWithGroupVmCounts =
        service.getProjectsWithGroupVmCountForWorkflow(workflowId);
    return converter.toDto(workflow.getProjectLoadStatus(), workflow.isLoadingProjectsNow(), projectsWithGroupVmCounts);
  }

  /** Triggers a reload of the workflow's projects. */
  @RequestMapping(value = "workflows/{workflowId}/reload-projects", method = RequestMethod.POST)
  public void reloadProjects(@PathVariable Long workflowId) {
    // The reload itself is done by listeners of ReadyToPollProjectsEvent; this method only
    // publishes the event with the workflow id.
    eventPublisher.publishEvent(new ReadyToPollProjectsEvent(this, workflowId));
  }

  @RequestMapping(value = "workflows/{workflowId}/before-azure-auth-page/{interactionId}", method = RequestMethod.POST)
  public void onAzureAuthPageAboutToBeRequested(@PathVariable Long workflowId, @PathVariable String interactionId) {
    logger.info("Azure auth page about to be requested for workflow {}.", workflowId);
    // Must precede the GET to azure-auth-page with the same interactionId, which acknowledges the
    // popup registered here.
    service.expectAuthRedirectPopupRequest(workflowId, interactionId);
  }

  @RequestMapping(value = "workflows/{workflowId}/azure-auth-page/{interactionId}", method = RequestMethod.GET)
  public ResponseEntity<String> redirectUserToAzureAuthPage(
      @PathVariable Long workflowId,
      @PathVariable String interactionId) {

    AzureDeviceAuthInfoForUser authInfo = service.getOrCreateAzureUserCode(workflowId);
    // The popup is acknowledged even when no code was obtained, so a failed attempt still counts
    // as activity for this interaction.
    service.acknowledgeAuthRedirectPopup(workflowId, interactionId);

    // Covers both a null result and a blank code; either way the user sees the unreachable page
    // instead of an auth page.
    if (authInfo == null || StringUtils.isEmpty(authInfo.getUserCode())) {
      return restUtils.redirectToAbsolutePathWithinWebapp(AZURE_UNREACHABLE_ERROR_PAGE);
    }
    String code = authInfo.getUserCode();
    String verificationUrl = authInfo.getVerificationUrl();
    // Values are appended unchanged. For example, code ABC gives
    // "/azureDeviceAuth.html?code=ABC&verificationUrl=" followed by the URL.
    String redirectPath = AZURE_AUTH_POSTING_PAGE + "?code=" + code + "&verificationUrl=" + verificationUrl;
    logger.info("Redirecting user to: {}", redirectPath);
    return restUtils.redirectToAbsolutePathWithinWebapp(redirectPath);
  }

  @RequestMapping(value = "workflows/{workflowId}/azure-config-connection", method = RequestMethod.POST)
  public void configureAzureConnection(
      @PathVariable Long workflowId,
      @RequestBody(required=false) AmpProxySettingsDto azureProxy) {
    // The body is optional; posting none removes both the Azure proxy and the agent proxy.
    if (azureProxy == null) {
      service.removeAzureProxy(workflowId);
      service.removeAgentProxy(workflowId);
    } else {
      // Throws IllegalArgumentException before any service update, so a rejected URL leaves the
      // stored proxies unchanged.
      validateUrl(azureProxy, "Expecting a URL for the Azure proxy");
      // Converted once so the Azure and agent proxies receive the same password value.
      String password = processIncomingPassword(azureProxy.password);
      service.updateAzureProxy(workflowId, azureProxy.url, azureProxy.username, password);
      if (azureProxy.useForAgents) {
        service.updateAgentProxy(workflowId, azureProxy.url, azureProxy.username, password);
      } else {
        service.removeAgentProxy(workflowId);
      }
    }

    // Runs after every change, including removal, so an unauthenticated workflow has a code ready
    // when the user next opens the popup.
    prepareCodeIfExpectingAuth(workflowId, "Proxy configuration edited");
  }

  private void prepareCodeIfExpectingAuth(Long workflowId, String contextDescription) {
    AzureDeviceAuthStatus currentAuthStatus = service.getWorkflow(workflowId).getAzureAuthStatus();
    // Every status other than AUTHENTICATED, including the pending ones, leads to a
    // getOrCreateAzureUserCode call.
    boolean prepareForExpectedAuthentication = currentAuthStatus != AzureDeviceAuthStatus.AUTHENTICATED;
    if (prepareForExpectedAuthentication) {
      logger.info("{}, ensuring we have an authentication code standing by.", contextDescription, workflowId);
      service.getOrCreateAzureUserCode(workflowId);
    }
  }

  @RequestMapping(value = "workflows/{workflowId}/azure-wizard-entered", method = RequestMethod.POST)
  public void onAzureWizardEntered(@PathVariable Long workflowId) {
    prepareCodeIfExpectingAuth(workflowId, "User entered wizard");
  }

  @RequestMapping(value = "workflows/{workflowId}/azure-auth-status", method = RequestMethod.GET)
  public AzureAuthFullStatusDto getAzureAuthFullStatus(@PathVariable Long workflowId) {
    // Expired codes are cleared before the workflow is read, so the returned status does not
    // describe a code that has lapsed.
    AzureMigrationWorkflow workflow = service.clearCodeIfExpiredAndGetWorkflow(workflowId);
    String loggedInUsername = service.getLoggedInUsername(workflowId);
    return converter.toAzureAuthFullStatusDto(workflow, loggedInUsername);
  }

  @RequestMapping(value = "workflows/{workflowId}/vcenter-account", method = RequestMethod.GET)
  public AzureMigrationVcenterDto getVcenterAccount(@PathVariable Long workflowId) {
    VCenterDiscoverySource vcenter = service.getWorkflowVcenter(workflowId);
    return converter.toDto(vcenter);
  }

  @RequestMapping(value = "workflows/{workflowId}/vcenter-account", method = RequestMethod.POST)
  public void setVcenterAccount(@PathVariable Long workflowId, @RequestBody AzureMigrationVcenterDto dto) {
    // The password goes through the placeholder check, so submitting the placeholder sends null to
    // updateVcenterCredentials.
    service.updateVcenterCredentials(workflowId, dto.hostname, dto.username, processIncomingPassword(dto.password));
  }

  /** A special placeholder string in place of a password means the password was not edited. */
  private String processIncomingPassword(String incomingPassword) {
    // It's a special string, don't change password (that means, keep things as they are).
    if ("_        _".equals(incomingPassword)) {
      // Only an exact match with the placeholder becomes null; any other value, including null or
      // an empty string, is returned as is.
      return null;
    } else {
      return incomingPassword;
    }
	}

	@RequestMapping(value = "workflows/{workflowId}/current-run", method = RequestMethod.POST)
	public void startAgentPush(
			@PathVariable Long workflowId,
			@RequestBody CurrentRunDto dto) {
		// Selection and both credential sets are stored before startAgentPush, so the run starts
		// with the values from this request.
		service.updateSelectedProjectAndGroups(workflowId, dto.selectedProjectId, dto.selectedGroupIds);
		service.updateWindowsCredentials(workflowId, dto.windowsUsername, processIncomingPassword(dto.windowsPassword));
		service.updateLinuxCredentials(workflowId, dto.linuxUsername, processIncomingPassword(dto.linuxPassword));
		service.startAgentPush(workflowId);
	}

	@RequestMapping(value = "workflows/{workflowId}/current-run", method = RequestMethod.GET)
	public CurrentRunDto getAgentPushStatus(@PathVariable Long workflowId) {
		// Loaded together with its last activity and selected project, which toCurrentRunDto reads
		// to build the run status.
		AzureMigrationWorkflow workflow =
				service.getWorkflowWithLastActivityAndSelectedProject(workflowId);
		return converter.toCurrentRunDto(workflow);
	}

	@RequestMapping(value = "workflows/{workflowId}/current-run", method = RequestMethod.DELETE)
	public void cancelAgentPush(@PathVariable Long workflowId) {
		service.cancelAgentPush(workflowId);
	}

	private void validateUrl(AmpProxySettingsDto azureProxy, String errorMessage) {
	try {
		URL url = new URL(azureProxy.url);
		if (StringUtils.isEmpty(url.getHost())) {
			throw new IllegalArgumentException("URL is invalid, did you use just a single slash (/)?");
		}
		if (!"http".equals(url.getProtocol())) {
			throw new IllegalArgumentException("Only http protocol is supported");
		}
	} catch (MalformedURLException e) {
		// The caller's message replaces the parse error, so every malformed input reports the same
		// text.
		throw new IllegalArgumentException(errorMessage);
	}
	}

}
