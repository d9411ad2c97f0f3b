/*
 * Turns workflow, project, group and vCenter discovery entities into the DTOs the controllers
 * return, and only reads the entities. The auth status is built in layers. The device auth status
 * gives a base value, an active auth code process may replace it, and a running connectivity test
 * or an unreachable network replaces it last, so the network state has the final say. Every stored
 * password goes through replaceReturnedPassword, so callers get either the fixed DUMMY_PASSWORD
 * marker or null. Two injected properties shape the output: the format template for project
 * console links and the delay after which a pending popup counts as stalled.
 */
package com.branovia.amp.controllers;

import com.branovia.amp.AzureAuthCodeProcessStatus;
import com.branovia.amp.AzureDeviceAuthStatus;
import com.branovia.amp.AzureMigrationGroup;
import com.branovia.amp.AzureMigrationProject;
import com.branovia.amp.AzureMigrationProjectLoadStatus;
import com.branovia.amp.AzureMigrationWorkflow;
import com.branovia.amp.AzureNetworkStatus;
import com.branovia.amp.AzureWorkflowProgress;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.Credentials;
import com.branovia.model.shared.AgentTaskStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
class AzureMigrationWorkflowConverter {
	
	@Autowired 
	SecureStringService secureStringService;
	
	/**
	 * The template must keep exactly one %s, which toConsoleLink fills with the project's Azure
	 * URL path. A second placeholder makes String.format throw, and with none the path is silently
	 * dropped.
	 */
	@Value("${azure.amp.project.portal.url.template:https://portal.azure.com/?feature.customportal=false&Microsoft_Azure_Migrate=true&microsoft_azure_marketplace_ItemHideKey=Microsoft_Azure_MigrateHidden#resource%s/overview}")
	String projectConsoleUrlTemplate;

	/**
	 * Grace period added to pendingPopupSince. With the default 2000, a popup pending since time
	 * 1000 ms counts as stalled only once the current time passes 3000 ms.
	 */
	@Value("${azure.deviceauth.popupWarningTimeout.millis:2000}")
	private long popupWarningTimeoutMillis;

	
	/**
	 * Status and error message are settled first. Proxy settings are built only when a proxy URL
	 * is stored; otherwise azureProxySettings is left as the DTO was constructed.
	 */
	public AzureAuthFullStatusDto toAzureAuthFullStatusDto(AzureMigrationWorkflow state, String loggedInUsername) {
		AzureAuthFullStatusDto retVal = new AzureAuthFullStatusDto();
		fillStatusAndErrorMessage(state, retVal);
		
		retVal.loggedInUsername = loggedInUsername;
		
		if (state.getAzureProxyUrl() != null) {
			retVal.azureProxySettings = new AmpProxySettingsDto();
			retVal.azureProxySettings.url = state.getAzureProxyUrl();
			retVal.azureProxySettings.username = state.getAzureProxyUsername();
			retVal.azureProxySettings.password = replaceReturnedPassword(state.getAzureProxyPassword());
			// useForAgents is derived from whether an agent proxy URL exists, not from a stored
			// flag.
			retVal.azureProxySettings.useForAgents = state.getAgentProxyUrl() != null;
		}
		
		return retVal;
	}

	/**
	 * Order matters because each later step may overwrite status. For example, AUTHENTICATED
	 * combined with network UNREACHABLE yields AZURE_UNREACHABLE with the network message.
	 */
	private void fillStatusAndErrorMessage(AzureMigrationWorkflow state, AzureAuthFullStatusDto authStatus) {
		fillAzureStatusAndMessageFromAuthStatus(state, authStatus);
		overrideAzureStatusWithCodeProcessStatusIfNeeded(authStatus, state);
		overrideAzureStatusWithNetworkStatusIfNeeded(authStatus, state);
	}

	private void fillAzureStatusAndMessageFromAuthStatus(AzureMigrationWorkflow state, AzureAuthFullStatusDto retVal) {

		// Only status is set here. errorMessage keeps its constructed value unless a later
		// override sets it.
		retVal.status = convertAzureAuthStatusToDto(state.getAzureAuthStatus());
	}
	

	private void overrideAzureStatusWithNetworkStatusIfNeeded(AzureAuthFullStatusDto authStatus,
			AzureMigrationWorkflow state) {
		
		// The running test is checked before UNREACHABLE, so while a retest runs, the earlier
		// failure message is cleared.
		if (state.isTestingNetworkForUserNow()) {
			authStatus.status = AzureAuthStatusDto.PENDING_USER_CONNECTIVITY_TEST;
			authStatus.errorMessage = null;
			
		} else if (state.getAzureNetworkStatus()==AzureNetworkStatus.UNREACHABLE) {
			authStatus.status = AzureAuthStatusDto.AZURE_UNREACHABLE;
			authStatus.errorMessage = state.getAzureNetworkStatusMessage();
		}
	}

	private void overrideAzureStatusWithCodeProcessStatusIfNeeded(AzureAuthFullStatusDto retVal,
			AzureMigrationWorkflow state) {
		
		AzureAuthStatusDto statusToUse = getAzureStatusFromCodeProcessStatus(state);
		
		// A null result, meaning no process or NO_PROCESS, leaves the device auth status and
		// message untouched.
		if (statusToUse != null) {
			retVal.status = statusToUse;
			retVal.errorMessage = null;
		} 
	}

	private AzureAuthStatusDto getAzureStatusFromCodeProcessStatus(AzureMigrationWorkflow state) {
		
		AzureAuthCodeProcessStatus codeProcessStatus = state.getAuthCodeProcessStatus();

		if (codeProcessStatus == null)
			return null;
		
		switch (codeProcessStatus) {
		case NO_PROCESS:
			return null;
			
		case PENDING_CONSENT:
			return AzureAuthStatusDto.PENDING_CONSENT;
			
		// Once the popup has been pending longer than popupWarningTimeoutMillis it is reported as
		// PENDING_STALLED_POPUP. Before that it maps to PENDING_CONSENT, like an ordinary consent
		// wait.
		case PENDING_POPUP:
			return isPopupStalled(state) ? 
						AzureAuthStatusDto.PENDING_STALLED_POPUP : 
						AzureAuthStatusDto.PENDING_CONSENT;
			
		// Any other process status constant fails with an exception instead of falling back to a
		// default.
		default:
			throw new IllegalStateException("Unexpected code process status: " + codeProcessStatus);
		}
	}

	private boolean isPopupStalled(AzureMigrationWorkflow state) {
		// We only care about authCodeProcessStatus==PENDING_POPUP for this case
		if (!AzureAuthCodeProcessStatus.PENDING_POPUP.equals(state.getAuthCodeProcessStatus()))
			return false;

		Date pendingSince = state.getPendingPopupSince();
		
		if (pendingSince==null) // Not really expected... just extra defense
			return false;
		
		// The deadline is the pending start plus the timeout. The check uses a strict
		// greater-than, so the exact deadline millisecond is not yet stalled.
		long expectingPopupNotAfter = pendingSince.getTime() + popupWarningTimeoutMillis;

		return System.currentTimeMillis() > expectingPopupNotAfter;
	}

	/**
	 * Projects are converted in the collection's iteration order. listStatus depends only on
	 * loadStatus and loadingProjectsNow, so a non-empty list can still be reported as LOADING or
	 * NOT_LOADED.
	 */
	public ProjectsListDto toDto(AzureMigrationProjectLoadStatus loadStatus, boolean loadingProjectsNow, 
			Collection<AzureMigrationProject> projectEntities) {

		ProjectsListDto retVal = new ProjectsListDto();
		retVal.value = new ArrayList<>();
		
		for (AzureMigrationProject project : projectEntities) {
			retVal.value.add(toDto(project));
		}
		
		retVal.listStatus = toDto(loadStatus, loadingProjectsNow);
		
		return retVal;
	}

	/**
	 * Only the id and the selected project are copied. A workflow without a selected project
	 * yields selectedProject null.
	 */
	public AzureMigrationWorkflowDto toDto(AzureMigrationWorkflow wfState) {
		AzureMigrationWorkflowDto retVal = new AzureMigrationWorkflowDto();
		retVal.id = wfState.getId();
		convertSelectedProjectAndGroupsToDto(wfState, retVal);		
		return retVal;
	}
	
	public CurrentRunDto toCurrentRunDto(AzureMigrationWorkflow workflow) {
		CurrentRunDto retVal = new CurrentRunDto();
		// Without a selected project, no run field is filled, including credentials and counters,
		// so the DTO keeps its defaults with status NOT_STARTED.
		if (workflow.getSelectedProject() != null) {
			retVal.selectedProjectId = workflow.getSelectedProject().getId();
			// The ids become a primitive long array in the order getSelectedGroups returns them.
			retVal.selectedGroupIds = workflow.getSelectedProject().getSelectedGroups().stream()
					.map(g -> g.getId()).mapToLong(l -> l).toArray();
			
			convertAccessAccountsToDto(workflow, retVal);
			convertLastActivityToDto(workflow, retVal);
		}
		
		return retVal;
	}
	
	/**
	 * A null status, and any status other than AUTHENTICATED and NEW_LOGIN_REQUIRED, falls back to
	 * NA.
	 */
	private AzureAuthStatusDto convertAzureAuthStatusToDto(AzureDeviceAuthStatus status) {
		if (status == null)
			return AzureAuthStatusDto.NA;
		
		switch(status) {
		case AUTHENTICATED: return AzureAuthStatusDto.AUTHENTICATED;
		case NA: return AzureAuthStatusDto.NA;
		case NEW_LOGIN_REQUIRED: return AzureAuthStatusDto.NEW_LOGIN_REQUIRED;
		default: return AzureAuthStatusDto.NA; 
		
		}
	}

	public AzureMigrationVcenterDto toDto(VCenterDiscoverySource entity) {
		AzureMigrationVcenterDto retVal = new AzureMigrationVcenterDto();
		// A missing vCenter source returns a DTO with status NA and no host, credentials or
		// message.
		if (entity==null) {
			retVal.status = AzureMigrationVcenterDto.Status.NA;
			return retVal;
		}
		
		// Empty host and user name strings become null.
		retVal.hostname = nullIfEmpty(entity.getHost());
		retVal.username = nullIfEmpty(entity.getUserName());
		retVal.password = replaceReturnedPassword(entity.getPassword());
		convertVcenterStatusToDto(entity, retVal);
		return retVal;
	}

	private void convertVcenterStatusToDto(VCenterDiscoverySource vcenter, AzureMigrationVcenterDto dto) {
		if (vcenter == null)
			return;
		
		// DEACTIVATED, ERROR and RUNNING_WITH_ERRORS all map to ERROR. Only DEACTIVATED uses a
		// fixed message instead of the source's error text. UNKNOWN is shown as LOADING.
		switch(vcenter.getConnectionStatus()) {
		case DEACTIVATED:
			dto.status = AzureMigrationVcenterDto.Status.ERROR;
			dto.errorMessage = "Disabled by user";
			break;
		case ERROR:
			dto.status = AzureMigrationVcenterDto.Status.ERROR;
			dto.errorMessage = vcenter.getErrorMsg();
			break;
		case OK:
			dto.status = AzureMigrationVcenterDto.Status.OK;
			dto.errorMessage = null;
			break;
		case RUNNING_WITH_ERRORS:
			dto.status = AzureMigrationVcenterDto.Status.ERROR;
			dto.errorMessage = vcenter.getErrorMsg();
			break;
		case UNKNOWN:
			dto.status = AzureMigrationVcenterDto.Status.LOADING;
			dto.errorMessage = null;
			break;
		}
	}

	/**
	 * Each credential set is copied only when present. A missing set leaves its username and
	 * password fields null.
	 */
	private void convertAccessAccountsToDto(AzureMigrationWorkflow entity, CurrentRunDto dto) {
		Credentials windowsCredentials = entity.getWindowsCredentials();
		if (windowsCredentials != null) {
			dto.windowsUsername = nullIfEmpty(windowsCredentials.getUserName());
			dto.windowsPassword = replaceReturnedPassword(windowsCredentials.getPassword());
		}

		Credentials linuxCredentials = entity.getLinuxCredentials();
		if (linuxCredentials != null) {
			dto.linuxUsername = nullIfEmpty(linuxCredentials.getUserName());
			dto.linuxPassword = replaceReturnedPassword(linuxCredentials.getPassword());
		}
	}

	private void convertLastActivityToDto(AzureMigrationWorkflow entity, CurrentRunDto dto) {
		Activity lastActivity = entity.getLastActivity();
		// Without a last activity the run reports NOT_STARTED and every counter stays at zero.
		if (lastActivity == null) {
			dto.status = CurrentRunStatusDto.NOT_STARTED;
			return;
		}
		
		// Only the first task of the activity is taken into account
		AgentTask task = lastActivity.getTasks().iterator().next();
		AzureWorkflowProgress progress = entity.getProgress();
		
		// A single cancelled task marks the whole run CANCELLED, whatever the first task's status
		// is.
		boolean cancelled = (progress.getCancelledTasks() > 0);
		
		dto.status = toDto(task.getStatus(), cancelled);
		dto.numFinished = progress.getCompletedTasks();
		dto.numFailed = progress.getFailedTasks();
		// numRemaining is the count of tasks still in progress.
		dto.numRemaining = progress.getInProgressTasks();

		dto.numFailedBadCredentials = progress.getFailedBadCredentials();
		dto.numFailedPoweredOff = progress.getFailedPoweredOff();
		dto.numFailedUnsupportedOs = progress.getFailedUnsupportedOs();
		// These are the failures outside the three named categories. For example, 10 failed with 3
		// bad credentials, 2 powered off and 1 unsupported OS gives 4 other.
		dto.numFailedOther = dto.numFailed - dto.numFailedBadCredentials - dto.numFailedPoweredOff - dto.numFailedUnsupportedOs;
	}

	private CurrentRunStatusDto toDto(AgentTaskStatus status, boolean cancelled) {
		
		if (cancelled) // cancellation is taken from the flag, not from the task status
			return CurrentRunStatusDto.CANCELLED;
		
		switch(status) {
		// COMPLETED and FAILED both map to FINISHED, so failures show only in the counters.
		case COMPLETED: return CurrentRunStatusDto.FINISHED;
		case FAILED: return CurrentRunStatusDto.FINISHED;
		case IN_PROGRESS: return CurrentRunStatusDto.RUNNING;
		case NONE: return CurrentRunStatusDto.NOT_STARTED;
		default: return null;
		}
	}

	private void convertSelectedProjectAndGroupsToDto(AzureMigrationWorkflow wfState, AzureMigrationWorkflowDto wfDto) {
		AzureMigrationProject selectedProject = wfState.getSelectedProject();
		wfDto.selectedProject = toDto(selectedProject);
	}

	// Replaces a stored password with a dummy value so the original is never sent back to the UI
	private String replaceReturnedPassword(SecureString securePassword) {
		// A null or empty stored value yields null, which lets the UI tell "no password set" apart
		// from "password set". Every non-empty value becomes the same marker.
		String storedPassword = secureStringService.read(securePassword);
		if (StringUtils.isEmpty(storedPassword)) 
			return null;
		
		return AzureMigrationWorkflowDto.DUMMY_PASSWORD;
	}
	
	private static String nullIfEmpty(String str) {
		// Only null and zero-length strings map to null; whitespace-only strings are kept.
		return (str == null || str.length() == 0) ? null : str;
	}

	/**
	 * Groups go into an array with the same size and order as getGroups. The console link is built
	 * from the project's Azure URL path.
	 */
	private ProjectDto toDto(AzureMigrationProject entity) {
		if (entity == null)
			return null;
		
		ProjectDto retVal = new ProjectDto();
		retVal.id = entity.getId();
		retVal.name = entity.getName();
		retVal.selected = entity.isSelected();
		
		List<AzureMigrationGroup> groups = entity.getGroups();
		retVal.groups = new GroupDto[groups.size()];
		for (int i=0; i<groups.size(); i++) {
			retVal.groups[i] = toDto(groups.get(i));
		}
		
		retVal.azureConsoleLink = toConsoleLink(entity);
		
		return retVal;
	}

	private String toConsoleLink(AzureMigrationProject entity) {
		// The path is inserted verbatim, with no encoding applied.
		return String.format(projectConsoleUrlTemplate, entity.getAzureUrlPath());
	}

	private GroupDto toDto(AzureMigrationGroup entity) {
		if (entity == null)
			return null;
		
		GroupDto retVal = new GroupDto();
		retVal.id = entity.getId();
		retVal.name = entity.getName();
		retVal.selected = entity.isSelected();
		// numServers takes the group's VM count.
		retVal.numServers = entity.getVmCount();
		
		return retVal;
	}

	/**
	 * loadingProjectsNow wins over any stored status. A null status, or any status other than
	 * NOT_LOADED and READY, falls back to NOT_LOADED.
	 */
	private ProjectsListDto.ProjectsListDtoStatus toDto(AzureMigrationProjectLoadStatus loadStatus, boolean loadingProjectsNow) {
		if (loadingProjectsNow)
			return ProjectsListDto.ProjectsListDtoStatus.LOADING;
		
		if (loadStatus==null)
			return ProjectsListDto.ProjectsListDtoStatus.NOT_LOADED;
				
		switch (loadStatus) {
		case NOT_LOADED: return ProjectsListDto.ProjectsListDtoStatus.NOT_LOADED;
		case READY: return ProjectsListDto.ProjectsListDtoStatus.READY;
		default: return ProjectsListDto.ProjectsListDtoStatus.NOT_LOADED; 
		}
	}
}
