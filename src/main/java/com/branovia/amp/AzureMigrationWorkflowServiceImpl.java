/*
 * Runs the Azure migration workflow stored per AzureMigrationWorkflow entity: Azure device-code
 * sign-in, per-tenant Azure REST clients built from stored access tokens, Azure and agent proxy
 * settings, vCenter, Windows and Linux credentials, agent push start and cancel, and the network
 * and project-load status flags. Each method loads the workflow by id through the repository and
 * changes it inside a transaction, often ending with saveAndFlush so the change is written at
 * once. User-facing methods carry an authority check and also call assertToolAccessIsAllowed; most
 * @PermitAll methods skip the tool check. Sign-in runs in order: getOrCreateAzureUserCode,
 * expectAuthRedirectPopupRequest (PENDING_POPUP), then acknowledgeAuthRedirectPopup, which moves
 * to PENDING_CONSENT and publishes DeviceAuthStartedEvent.
 */
package com.branovia.amp;

import com.branovia.amp.auth.AzureDeviceAuthInfoForUser;
import com.branovia.amp.auth.AzureDeviceAuthService;
import com.branovia.azure.deviceauth.ProxyHttpClientBuilder;
import com.branovia.azureclient.AzureMigrationClient;
import com.branovia.azureclient.AzureRestAuthenticationHelper;
import com.branovia.azureclient.AzureRestClientHelper;
import com.branovia.azureclient.RawAccessTokenAuthenticationHelper;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.services.PermissionService;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.services.OldVCenterDiscoverySourceService;
import com.branovia.management.discovery.vcenter.services.VCenterDiscoverySourceService;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.Activity;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.PushAccountType;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.entities.SortField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AzureMigrationWorkflowServiceImpl implements AzureMigrationWorkflowService {
	
	private static final Logger logger = LoggerFactory.getLogger(AzureMigrationWorkflowServiceImpl.class);

	/**
	 * Name given to a vCenter created by createOrUpdateVcenterEntity, and the name preferred when
	 * an existing vCenter is picked.
	 */
	private static final String DEFAULT_VCENTER_NAME = "vCenter for Azure Migration";
	
	/**
	 * Tool name checked by canManageTools, both in assertToolAccessIsAllowed and in isUserAllowed.
	 */
	private static final String TOOL_NAME = "discovery-agent";
	
	@Autowired
	SecureStringService secureStringService;
	
	@Autowired
	AzureMigrationWorkflowRepository repository;

	@Autowired
	AzureTenantTokenRepository tenantTokenRepository;
	
	@Autowired
	AzureMigrationProjectRepository projRepository;

	@Autowired
	AzureDeviceAuthService azureDeviceAuthService;
	
	@Autowired
	AuthorizationService authorizationService;
	
	@Autowired
	VCenterDiscoverySourceService vcenterService;
	
	@Autowired
	OldVCenterDiscoverySourceService oldVcenterService;

	@Autowired
	ApplicationEventPublisher eventPublisher;

	@Autowired
	AgentPushHelper agentPushHelper;

	@Autowired
	PermissionService permissionService;
	
	/** Where the Azure management API is reached. */
	@Value("${azure.management.url:https://management.azure.com}")
	private String managementUrl;

	/**
	 * Heads-up margin passed to refreshAccessTokenIfAboutToExpire for every workflow; the default
	 * is 60000 ms, one minute.
	 */
	@Value("${azure.deviceauth.refresh.headsup.millis:60000}")
	private long tokenRefreshHeadsupMillis;
	
	@Value("${azure.connect.timeout.millis:10000}")
	private int connectTimeoutMillis = 10_000;
	
	@Value("${azure.request.timeout.millis:20000}")
	private int requestTimeoutMillis = 20_000;
	
	/**
	 * Kept as text and parsed on each call by isFeatureEnabled.
	 */
	@Value("${azure.amp.enabled:false}")
	private String featureEnabled;

	@Override
	@PermitAll
	@Transactional(propagation = Propagation.SUPPORTS)
	public boolean isFeatureEnabled() {
		// Only "true", in any letter case, enables the feature; null or any other text reads as
		// false.
		return Boolean.parseBoolean(featureEnabled);
	}

	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public AzureMigrationWorkflow getWorkflow(Long workflowId) {
		assertToolAccessIsAllowed();
		// Loaded here, as the controller reads it after the transaction; an unknown id fails here.
		return repository.findById(workflowId).orElseThrow(EntityNotFoundException::new);
	}

	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public AzureMigrationWorkflow getWorkflowWithLastActivityAndSelectedProject(Long workflowId) {
		assertToolAccessIsAllowed();
		// getOne gives a lazy reference, so the workflow is loaded only when its getters run
		// inside this transaction.
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		Activity activity = workflow.getLastActivity();
		workflow.getSelectedProject(); // Fetch lazy.
		// Refreshes the last activity's progress from the workflow before returning, so the caller
		// sees current progress.
		agentPushHelper.updateLastActivityProgress(activity, workflow);
		return workflow;
	}
	

	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public AzureMigrationWorkflow clearCodeIfExpiredAndGetWorkflow(Long workflowId) {
		assertToolAccessIsAllowed();
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		// The workflow is a managed entity, so whatever clearCodeIfExpired changes is written when
		// the transaction commits.
		azureDeviceAuthService.clearCodeIfExpired(workflow);
		return workflow;
	}
	
	@Override
	@PermitAll
	@Transactional
	public AzureMigrationProjectLoadStatus setProjectLoadStatus(long workflowId, Boolean loadingNow, AzureMigrationProjectLoadStatus status) {
		// A null status or loadingNow leaves that field unchanged; the status held before the
		// update is returned so the caller can compare it or put it back.
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		AzureMigrationProjectLoadStatus prevStatus = workflow.getProjectLoadStatus();
		if (status != null) {
			workflow.setProjectLoadStatus(status);
		}
		if (loadingNow != null) {
			workflow.setLoadingProjectsNow(loadingNow);
		}
		repository.saveAndFlush(workflow);
		return prevStatus;
	}

	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public Collection<AzureMigrationWorkflow> getAllWorkflowsWithSelectedProjectVmCounts() {
		assertToolAccessIsAllowed();
		return this.repository.findAllAndFetchProjectsEagerly();
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public Collection<AzureMigrationProject> getProjectsWithGroupVmCountForWorkflow(Long workflowId) {
		assertToolAccessIsAllowed();
		return this.projRepository.findByWorkflowId(workflowId);
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public AzureDeviceAuthInfoForUser getOrCreateAzureUserCode(Long workflowId) {
		assertToolAccessIsAllowed();
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		
		// A new device code is requested only when the stored one cannot be shown; otherwise the
		// stored code, URL and expiry are returned, so repeated calls reuse one code.
		boolean haveCode = azureDeviceAuthService.hasPresentableUserCode(workflow);
		if (!haveCode) {
			createAzureUserCode(workflow);
		}
		
		return toUserFacingAuthCode(workflow);
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void expectAuthRedirectPopupRequest(Long workflowId, String interactionId) {
		assertToolAccessIsAllowed();
		logger.info("Expecting popup redirect request for wf={} interaction={}", workflowId, interactionId);
		// Stores the interaction id, the current time and PENDING_POPUP for the workflow in one
		// repository update.
		repository.setPopupInteractionExpected(workflowId, interactionId, new Date(), AzureAuthCodeProcessStatus.PENDING_POPUP);
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void acknowledgeAuthRedirectPopup(Long workflowId, String interactionId) {
		assertToolAccessIsAllowed();
		logger.info("Acknowledging popup redirect request for wf={} interaction={}", workflowId, interactionId);
		// The first update applies only when a user code is stored (PENDING_CONSENT), the second
		// only when none is (NO_PROCESS).
		repository.setPopupInteractionAcknowledgedIfCodeAvailable(workflowId, interactionId, AzureAuthCodeProcessStatus.PENDING_CONSENT);
		repository.setPopupInteractionCanceledIfCodeNotAvailable(workflowId, interactionId, AzureAuthCodeProcessStatus.NO_PROCESS);
		repository.flush(); // Flush the updates before reading the workflow back.
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);

		// The code is read again from the reloaded entity; polling starts only when the code
		// exists, otherwise the state stays NO_PROCESS and a warning is logged.
		boolean haveCode = !StringUtils.isEmpty(workflow.getAzureAuthUserCode()); 
		if (haveCode) {
			publishAuthStartedEvent(workflow);
		} else {
			logger.warn("Cannot start polling for consent, as code is not available");
		}
	}
	
	@Override
	@PermitAll
	@Transactional
	public AzureMigrationClient getAzureClientForWorkflow(long workflowId) {
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		
		// Callers must handle null: no client is built until the workflow is AUTHENTICATED.
		if (workflow.getAzureAuthStatus() != AzureDeviceAuthStatus.AUTHENTICATED) {
			return null;
		}
		
		List<AzureRestClientHelper> helpers = new ArrayList<>(); 
		
		// One REST helper per tenant token; tenants whose token is missing or expired are skipped,
		// so the returned client can hold no helpers at all.
		for (AzureTenantToken tenantToken : tenantTokenRepository.findByWorkflowId(workflowId)) {
			String accessToken = getAccessTokenIfValid(tenantToken);
			if (accessToken == null) {
				logger.warn("No valid access token for workflow {} tenant {}, not polling projects on this tenant.", workflowId, tenantToken.getTenantId());
				continue;
			}
					
			AzureRestAuthenticationHelper authHelper = new RawAccessTokenAuthenticationHelper(accessToken);
			// Each tenant helper gets its own HTTP client, built with the workflow's proxy and the
			// configured timeouts.
			CloseableHttpClient httpClient = createAzureHttpClientFor(workflow);
			AzureRestClientHelper clientRestHelper = new AzureRestClientHelper(httpClient, authHelper,
					managementUrl.replaceAll("/?$", "/"));
			helpers.add(clientRestHelper);
		}
		
		return new AzureMigrationClient(helpers);
	}
	
	
	@Override
	@PermitAll
	@Transactional
	public CloseableHttpClient getHttpClientForWorkflowNetworkTest(long workflowId) {
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		// Built the same way as the tenant clients in getAzureClientForWorkflow, but carries no
		// access token.
		return createAzureHttpClientFor(workflow);
	}
	
	@Override
	@PermitAll
	@Transactional
	public void refreshAuthTokenIfNeededOnAllProjects() {
		// Every workflow is passed, whatever its auth status.
		for (AzureMigrationWorkflow workflow : repository.findAll()) {
			azureDeviceAuthService.refreshAccessTokenIfAboutToExpire(workflow, tokenRefreshHeadsupMillis);
		}
	}
	
	@Override
	@PermitAll
	@Transactional
	public void clearPendingStates() {
		// Resets both kinds of in-progress state, auth popup and project loading, to their idle
		// values.
		clearPendingAuthStates();
		clearPendingProjectLoadStates();
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional
	public void updateVcenterCredentials(long workflowId, String vcenterHostname, String username, String password) throws IllegalArgumentException {
		assertToolAccessIsAllowed();
		// An empty hostname or username throws IllegalArgumentException before the workflow is
		// touched.
		verifyNotEmptyVcenterParams(vcenterHostname, username);
		
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		workflow.setVcenterHostname(vcenterHostname);
		workflow.setVcenterUsername(username);
		// A null password keeps the stored one, which is read back in plain text so the vCenter
		// entity still gets a password; an empty string counts as provided.
		boolean passwordWasProvided = password != null;
		if (passwordWasProvided) {
			workflow.setVcenterPassword(secureStringService.secure(password));
		} else {
			password = secureStringService.read(workflow.getVcenterPassword());
		}
			
		createOrUpdateVcenterEntity(vcenterHostname, username, password, workflow);
	}

	@Override
	@PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
	@Transactional
	public VCenterDiscoverySource getWorkflowVcenter(long workflowId) {
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		// Null when no vCenter is linked to the workflow yet.
		return workflow.getVcenter();
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void updateWindowsCredentials(long id, String username, String password) {
		assertToolAccessIsAllowed();
		AzureMigrationWorkflow workflow = repository.getOne(id);
		Credentials credentials = workflow.getWindowsCredentials();
		// The current credentials and the workflow's setter are handed over so the helper can
		// update the WINDOWS credentials or set new ones.
		agentPushHelper.updateCredentials(workflow, username, password, credentials, PushAccountType.WINDOWS, workflow::setWindowsCredentials);
	}

	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void updateLinuxCredentials(long id, String username, String password) {
		assertToolAccessIsAllowed();
		AzureMigrationWorkflow workflow = repository.getOne(id);
		Credentials credentials = workflow.getLinuxCredentials();
		agentPushHelper.updateCredentials(workflow, username, password, credentials, PushAccountType.LINUX, workflow::setLinuxCredentials);
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void updateSelectedProjectAndGroups(Long id, long selectedProjectId, long[] selectedGroupIds) {
		assertToolAccessIsAllowed();
		AzureMigrationWorkflow workflow = repository.getOne(id);
		// No explicit save: the managed entity is written when the transaction commits.
		workflow
			.setSelectedProject(selectedProjectId)
			.setSelectedGroups(selectedGroupIds);
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void startAgentPush(long id) {
		assertToolAccessIsAllowed();
		AzureMigrationWorkflow workflow = repository.getOne(id);
		agentPushHelper.createActivity(workflow);
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void cancelAgentPush(long id) {
		assertToolAccessIsAllowed();
		AzureMigrationWorkflow workflow = repository.getOne(id);
		agentPushHelper.cancelActivity(workflow);
	}
	
	private String getAccessTokenIfValid(AzureTenantToken tenantToken) {
		// Returns null when the decrypted token is empty or already past expiresAt; there is no
		// grace margin, so a token expiring 1 ms from now is still returned.
		String accessToken = secureStringService.read(tenantToken.getAccessToken());
		if (StringUtils.isEmpty(accessToken)) {
			return null;
		}
		long hardExpirationTime = tenantToken.getExpiresAt().getTime();
		if (hardExpirationTime < System.currentTimeMillis()) {
			return null;
		}
		return accessToken;
	}
	
	private void createAzureUserCode(AzureMigrationWorkflow workflow) {
		// obtainNewDeviceCode sets the code on the workflow; saveAndFlush writes it now, before
		// toUserFacingAuthCode reads it.
		azureDeviceAuthService.obtainNewDeviceCode(workflow);
		repository.saveAndFlush(workflow);
	}
	
	private void publishAuthStartedEvent(AzureMigrationWorkflow workflow) {
		long pollInterval = workflow.getAzureAuthCodePollingIntervalMillis();
		String userCode = workflow.getAzureAuthUserCode();
		// The event carries the workflow id, the polling interval in milliseconds and the user
		// code.
		eventPublisher.publishEvent(new DeviceAuthStartedEvent(this, workflow.getId(), pollInterval, userCode));
	}
	
	private AzureDeviceAuthInfoForUser toUserFacingAuthCode(AzureMigrationWorkflow workflow) {
		String code = workflow.getAzureAuthUserCode();
		String verificationUrl = workflow.getAzureAuthCodeVerificationUrl();
		// The expiry must be set here; it is passed on as epoch milliseconds.
		long expiresAt = workflow.getAzureAuthCodeExpiresAt().getTime();
		return new AzureDeviceAuthInfoForUser(code, verificationUrl, expiresAt);
	}
	
	private void clearPendingAuthStates() {
		for (AzureMigrationWorkflow workflow : repository.findAll()) {
			AzureAuthCodeProcessStatus prevStatus = workflow.getAuthCodeProcessStatus();
			// Only workflows in a pending state are saved; the popup state goes back to NO_PROCESS
			// and its other two fields are set to null.
			if (prevStatus != AzureAuthCodeProcessStatus.NO_PROCESS) {
				workflow.setPopupState(AzureAuthCodeProcessStatus.NO_PROCESS, null, null);
				logger.info("Clearing transitional auth code state {} for workflow {}.", prevStatus, workflow.getId());
				this.repository.save(workflow);
			}
		}
		// One flush after the loop writes all the reset workflows together.
		this.repository.flush();
	}
	
	private void clearPendingProjectLoadStates() {
		// Bulk update that returns the number of workflows it changed; nothing is logged when that
		// is zero.
		int changes = this.repository.clearProjectLoadState();
		if (changes > 0) {
			logger.info("Transitional AMP project polling state has been cleared for {} workflow(s).", changes);
		}
	}
	
	private void verifyNotEmptyVcenterParams(String vcenterHostname, String username) {
		validateNotEmpty(vcenterHostname, "vCenter hostname");
		validateNotEmpty(username, "username");		
	}
	
	private void createOrUpdateVcenterEntity(String hostname, String username, String password, AzureMigrationWorkflow workflow) {
		// Reuses the workflow's vCenter or another existing one; a new vCenter gets no call rate
		// limit, an updated one keeps its current limit.
		VCenterDiscoverySource vcenter = getWorkflowVcenterOrAnotherDefinedVcenter(workflow);
		if (vcenter == null) {
			vcenter = this.oldVcenterService.create(DEFAULT_VCENTER_NAME, hostname, username, password, null);
		} else {
			vcenter = this.oldVcenterService.update(vcenter.getId(), hostname, username, password, vcenter.getCallRateLimit());
		}
		
		// Links the chosen vCenter to the workflow and writes the link at once.
		workflow.setVcenter(vcenter);
		this.repository.saveAndFlush(workflow);
	}

	private VCenterDiscoverySource getWorkflowVcenterOrAnotherDefinedVcenter(AzureMigrationWorkflow workflow) {
		VCenterDiscoverySource vcenter = workflow.getVcenter();
		if (vcenter != null) {
			return vcenter;
		}
		
		// Return first vcenter with the appropriate name, or first vcenter in general.
		JsonQuery vcenterQuery = new JsonQuery(new Filter("{}"));
		// With the empty filter and ascending id, the first result is the vCenter with the lowest
		// id.
		SortField[] sortFields = {new SortField("id", SortDirection.ASCENDING)};
		vcenterQuery.setSortFields(Arrays.asList(sortFields));
		SearchResult<VCenterDiscoverySource> searchResult = vcenterService.search(vcenterQuery);
		// First choice is a vCenter named DEFAULT_VCENTER_NAME, then the first result; null when
		// the search returns nothing.
		for (VCenterDiscoverySource candidate : searchResult.getResults()) {
			if (DEFAULT_VCENTER_NAME.equals(candidate.getName())) {
				return candidate;
			}
		}
		if (searchResult.getTotalResults() > 0) {
			vcenter = searchResult.getResults().iterator().next();
		}
		
		return vcenter;
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public boolean isUserAllowed() {
		// Needs both APPLY_SERVICE and tool access; unlike assertToolAccessIsAllowed it returns
		// false instead of throwing.
		AppUser user = authorizationService.readLoggedInUser();
		if (!permissionService.hasPermissions(user, Permission.APPLY_SERVICE)) {
			return false;
		}
		if (!authorizationService.canManageTools(TOOL_NAME)) {
			return false;
		}
		return true;
	}
	
	private void assertToolAccessIsAllowed() {
		// Signals refusal with IllegalStateException, and with no access-denied exception.
		if (!this.authorizationService.canManageTools(TOOL_NAME)) {
			throw new IllegalStateException(String.format("User not allowed to manage %s.", TOOL_NAME));
		}
	}
	
	private void validateNotEmpty(String fieldValue, String fieldName) {
		// Null and "" are rejected; a value of blanks such as " " passes.
		if (fieldValue != null && !fieldValue.isEmpty()) {
			return;
		}
		throw new IllegalArgumentException(String.format("Cannot use an empty %s.", fieldName));
	}

	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void removeAzureProxy(long workflowId) {
		// Passing null for all three clears the Azure proxy; the change event still fires if a
		// proxy was set before.
		this.updateAzureProxy(workflowId, null, null, null);
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void updateAzureProxy(long workflowId, String url, String username, String password) {
		assertToolAccessIsAllowed();

		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		// Password rule: a new URL with a password stores the new password, a URL alone keeps the
		// stored one, and no URL stores no password at all.
		SecureString securePassword = null;
		if (url != null && password != null) {
			securePassword = secureStringService.secure(password);			
		} else if (url != null) {
			securePassword = workflow.getAzureProxyPassword();
		}
		
		// Changed when URL or username differ, or when any password is given, even the same one;
		// same URL and username with a null password publishes nothing.
		boolean changed = !Objects.equals(url, workflow.getAzureProxyUrl());
		changed = changed || !Objects.equals(username, workflow.getAzureProxyUsername());
		changed = changed || password != null;		
		
		workflow.setAzureProxy(url, username, securePassword);
		repository.saveAndFlush(workflow);

		if (changed) {
			// Published after saveAndFlush, so listeners that reload the workflow see the new
			// proxy.
			this.eventPublisher.publishEvent(new AzureProxySetupChanged(workflowId, this));
		}
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void removeAgentProxy(long workflowId) {
		// Passing null for all three clears the agent proxy.
		this.updateAgentProxy(workflowId, null, null, null);
	}
	
	@Override
	@PreAuthorize("hasAuthority('APPLY_SERVICE')")
	@Transactional
	public void updateAgentProxy(long workflowId, String url, String username, String password) {
		assertToolAccessIsAllowed();

		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		// Same password rule as updateAzureProxy, but no change check and no event follow.
		SecureString securePassword = null;
		if (url != null && password != null) {
			securePassword = secureStringService.secure(password);			
		} else if (url != null) {
			securePassword = workflow.getAgentProxyPassword();
		}
		
		workflow.setAgentProxy(url, username, securePassword);
		repository.saveAndFlush(workflow);
	}
	
	private CloseableHttpClient createAzureHttpClientFor(AzureMigrationWorkflow workflow) {
		// Reads the stored proxy password in plain text before the client is built; the connect
		// and request timeouts come from configuration.
		String proxyPassword = secureStringService.read(workflow.getAzureProxyPassword());
		ProxyHttpClientBuilder clientBuilder = new ProxyHttpClientBuilder(
				connectTimeoutMillis, requestTimeoutMillis,
				workflow.getAzureProxyUrl(), workflow.getAzureProxyUsername(), proxyPassword);
		return clientBuilder.build();
	}

	@Override
	@PermitAll
	@Transactional
	public void setIsTestingNetworkAfterConfigChange(long workflowId, boolean testingNow) {
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		// Records whether a network test for the user is running now.
		workflow.setTestingNetworkForUserNow(testingNow);
		repository.saveAndFlush(workflow);
	}

	@Override
	@PermitAll
	@Transactional
	public void removeUnreachableAzureStatus(long workflowId) {
		// A null message also clears any text stored for the earlier failure.
		setWorkflowNetworkStatusAndMessage(workflowId, AzureNetworkStatus.REACHABLE, null);
	}
	
	@Override
	@PermitAll
	@Transactional
	public void setUnreachableAzureStatus(long workflowId, IOException e) {
		// The exception's message becomes the status text and may be null.
		setWorkflowNetworkStatusAndMessage(workflowId, AzureNetworkStatus.UNREACHABLE, e.getMessage());
	}

	private void setWorkflowNetworkStatusAndMessage(long workflowId, AzureNetworkStatus status, String message) {
		AzureMigrationWorkflow workflow = repository.getOne(workflowId);
		// Saves and logs only when status or message differs, so repeating the same failure leaves
		// the workflow unchanged.
		boolean sameStatus = Objects.equals(status, workflow.getAzureNetworkStatus());
		boolean sameMessage = Objects.equals(message, workflow.getAzureNetworkStatusMessage());
		if (!sameStatus || !sameMessage) {
			logger.info("Azure network status changed into {}: {}", status, message);
			workflow.setAzureNetworkStatusAndMessage(status, message);
			repository.saveAndFlush(workflow);
		}
	}

	@Override
	@PermitAll
	@Transactional
	public Collection<AzureMigrationWorkflow> getAllWorkflowsUnauthenticated() {
		return repository.findAll();
	}
	
	@Override
	@PermitAll
	@Transactional
	public String getLoggedInUsername(Long workflowId) {
		// Returns the first id the repository lists for the workflow's tenant tokens, or null when
		// there is none.
		List<String> userDisplayableIds = this.tenantTokenRepository.findUserDisplayableIds(workflowId);
		if (userDisplayableIds.size() > 0) {
			return userDisplayableIds.get(0);
		}

		return null;
	}
}
