/*
 * Handles the HTTP-side events sent by connectors: registration with a status, confirmation of
 * that registration, status reports, file uploads and long-poll requests for the next command. A
 * connector first registers. That stores a pending registration in the web registration repository
 * and answers with an access token and core id. A later confirmation checks those credentials. It
 * then either completes the registration on a server already in the cache map, or finds or creates
 * an EndpointServer and fills its cached state. Status, file and next-command calls then look up
 * the cached server by connector GUID and are refused when none is found. The cache map singleton
 * and the long-poll connection repository are shared with the rest of the service.
 */
package com.branovia.es;

import com.google.common.base.Strings;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.config.Config;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.cache.ServerCacheMap;
import com.branovia.es.communication.ConnectorWebRegistration;
import com.branovia.es.communication.VlinkAuthorizationService;
import com.branovia.es.communication.WebRegistrationRepository;
import com.branovia.es.communication.longpoll.LongPollConnectionListener;
import com.branovia.es.communication.longpoll.LongPollConnectionRepository;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.connector.ConnectorStatusReader;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.BaseVlinkStateType;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.DriverType;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.exceptions.ServerCacheMapStateException;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.BaseVlinkStateFactory;
import com.branovia.es.sm.RequestState;
import com.branovia.es.sm.VlinkWebCredentials;
import com.branovia.install.Installer;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.MachineType;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.JsonUtils;
import com.branovia.vmanage.server.service.EndpointServerComponent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class VLinkNetworkEventListener {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private VlinkAuthorizationService vlinkAuthorizationService;
	
	@Autowired
	private WebRegistrationRepository webRegistrationRepository;
	
	@Autowired
	private EndpointServerComponent endpointServerComponent;
	
	@Autowired
	private EndpointServerService endpointService;

	@Autowired
	private BaseVlinkStateFactory baseVlinkStateFactory;
	
	@Autowired
	private BranoviaProperties branoviaProperties;

	@Autowired
	private TransactionalExecutor txExec;

	/**
	 * Taken from the repository singleton rather than injected. Registration uses it to complete
	 * old connections for a core id, and next-command calls add new ones under the same key.
	 */
	private LongPollConnectionRepository longPollConnectionRepository = LongPollConnectionRepository.getInstance();
	
	/**
	 * Reads the cached state by the persisted endpoint's core server id and copies the confirmed
	 * credentials into it. Only after that does it start status requests, so the sequence begins
	 * with token and GUID already set.
	 */
	private static void initBaseVlinkStateFor(EndpointServer endpointServer, ConnectorWebRegistration confirmedPendingRegistration) {
		ServerCacheMap serverCacheMap = CacheHelper.getInstance().getServerCacheMap();
		BaseVlinkState server = serverCacheMap.getServerByCoreServerId(endpointServer.getCoreServerId());
		initRuntimeStateFor(server, confirmedPendingRegistration);
		server.startStatusRequestSequence();
	}

	/**
	 * The GUID the connector created for itself becomes the server's vlink GUID. It is stored on
	 * the state and passed to the cache map as well, and the connection is marked up, installed
	 * and synched before the registration's status is stored as the initial one.
	 */
	private static BaseVlinkState initRuntimeStateFor(BaseVlinkState server, ConnectorWebRegistration temporaryRegistration) {
		String vlinkGuid = temporaryRegistration.getVlinkWebCredentials().getVlinkSelfCreatedGuid();

		server.setAccessToken(temporaryRegistration.getVlinkWebCredentials().getVlinkHttpAccessToken());
		server.getAllIds().setVlinkGuid(vlinkGuid);
		server.setCommunicationUp();
		server.setConnectorInstalled();
		server.setSynchedWithconnector();
		server.storeInitialStatus(temporaryRegistration.getStatus());
		CacheHelper.getInstance().getServerCacheMap().setVlinkGuid(server, vlinkGuid);
		return server;
	}

	/**
	 * An unknown connector GUID is rejected by checkServer with IllegalArgumentException before
	 * any status is applied. Both the status and the IP check run with the server's MDC context,
	 * which is closed when the try block ends.
	 */
	public void onStatusReceived(final String vlinkId, final VlinkStatus status, final String statusId, final String ip) {
		BaseVlinkState server = CacheHelper.getInstance().getServerCacheMap().getServerByConnectorGuid(vlinkId);
		checkServer(server);

		try (MdcHelper mdc = MdcHelper.get()) {
			mdc.setServerContext(server);

			// Null and empty ids both take the plain path; any other id ties the status to a
			// pending request, which is handled asynchronously.
			if (Strings.isNullOrEmpty(statusId)) {
				logger.debug("Got status with no id - using suitable method - progressGetStatus");
				server.processIncomingStatus(status);
			} else {
				logger.debug("Got status with id {} - using suitable method - commandProgressSuccessAsync", statusId);
				server.progrcessIncomingStatusAsync(status, statusId);
			}

			// Runs after the status is applied, so a report from a new address still updates the
			// status first.
			updateIpIfChanged(server, ip);
		}
	}

	/**
	 * Only standalone servers are checked. When the request IP is not among the server's known
	 * IPs, the endpoint is updated by the server's vlink id.
	 */
	private void updateIpIfChanged(BaseVlinkState server, String ip) {
		if (server.getType() == BaseVlinkStateType.STANDALONE) {
			List<String> ips = server.getIps();
			if (!ips.contains(ip)) {
				endpointServerComponent.updateIp(server.getVlinkId(), ip);
			}
		}
	}

	/**
	 * Wraps the uploaded file as a Success result and hands it to the command it belongs to. Both
	 * the connector GUID and the command id must resolve, or IllegalArgumentException is thrown
	 * and nothing is progressed.
	 */
	public void onFileReceived(String vlinkId, final String commandId, File file) {
		logger.debug("file " + file.getName() + "received from vlink: " + vlinkId);
		CommandResult result = new CommandResult(ResultTypeEnum.Success, file);
		BaseVlinkState server = CacheHelper.getInstance().getServerCacheMap().getServerByConnectorGuid(vlinkId);
		checkServer(server);

		try (MdcHelper mdc = MdcHelper.get()) {
			mdc.setServerContext(server);

			RequestState commands = server.getVlinkCommandsByCommandId(commandId);
			// A file for an unknown or finished command id is refused instead of being dropped
			// quietly.
			if (commands == null) {
				final String msg = "upload file relates to unknown command ID: " + commandId;
				logger.error(msg);
				throw new IllegalArgumentException(msg);
			}

			mdc.setCommandContext(commands);
			server.commandProgress(commands, result);
		}
	}

	private void checkServer(BaseVlinkState server) {
		if (server == null) {
			final String msg = "vlink id relates to unknown server";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Registration step, which must come before onConfirmationReceived. It stores a pending
	 * registration and answers with the token and core id that the connector must send back when
	 * it confirms.
	 */
	public void onRegistrationWithStatusReceived(String vlinkGuid, VlinkStatus status, HttpServletResponse response) throws IllegalAccessException {
		logger.debug("Registration request with status received");

		// A GUID already used by a cached server is refused before any pending registration is
		// stored or any response is written.
		failIfAlreadyHaveServerWithThisGuid(vlinkGuid);

		ConnectorWebRegistration registerData = createOrUpdateRegistrationForGuid(vlinkGuid, status);
		String coreId = registerData.getCoreId();
		try (MdcHelper mdc = MdcHelper.get()) {
			mdc.setServerId(coreId);

			// Branovia may be reconnecting - quickly get rid of current suspended connections for it (if they exist)
			longPollConnectionRepository.completeConnectionAndRemoveFromRepository(coreId);

			sendAccessTokenAndCoreIdResponse(response, registerData.getVlinkWebCredentials().getVlinkHttpAccessToken(), registerData.getCoreId());

			logger.debug("Branovia registration success, waiting for confirmation");
		}
	}


	/**
	 * Blank ids (null, empty or whitespace) give null without touching the cache, which sends a
	 * confirmation to the new-server path.
	 */
	BaseVlinkState getServerFromCache( String coreId) {
		if (StringUtils.isBlank(coreId)) {
			return null;
		}
		return CacheHelper.getInstance().getServerCacheMap().getServerByCoreServerId(coreId);
	}

	/**
	 * Confirmation step. All three credentials must be non-empty. A core id that resolves to a
	 * cached server takes the existing-server path; otherwise the pending registration stored
	 * under the GUID is used to create or merge an endpoint.
	 */
	@Transactional
	public void onConfirmationReceived(String receivedVlinkGuid, String receivedAccessToken, String coreId, String ip) throws IllegalAccessException {
		try (MdcHelper mdc = MdcHelper.get()) {
			mdc.setServerId(coreId);
			// Only the address is known here, so port 0 is logged.
			mdc.setIpAndPort(ip, 0);
			mdc.setVlinkGuidContext(receivedVlinkGuid);

			assertWebCredentialsNotEmpty(receivedVlinkGuid, receivedAccessToken, coreId);
			// May be null when no registration was stored for this GUID; the new-server path
			// refuses that case.
			ConnectorWebRegistration pendingRegistration = getWebRegistrationFromRepository(receivedVlinkGuid);
			BaseVlinkState server = getServerFromCache(coreId);
			if (server != null) {
				handleConfirmationForExistingEndpointServer(server, pendingRegistration, receivedVlinkGuid, receivedAccessToken, ip);
			} else {
				handleConfirmationForNewEndpointServer(receivedVlinkGuid, receivedAccessToken, ip, pendingRegistration);
			}
		}
	}


	private ConnectorWebRegistration getWebRegistrationFromRepository(String vlinkGuid) {
		return webRegistrationRepository.getConnectorWebRegistrationData(vlinkGuid);
	}

	/**
	 * Two cases. If the server already holds a confirmed GUID, only the GUID and token are
	 * validated and the method returns, leaving the pending registration in the repository.
	 * Otherwise the temporary credentials set at registration are checked and the registration is
	 * completed.
	 */
	private void handleConfirmationForExistingEndpointServer(BaseVlinkState server, ConnectorWebRegistration pendingRegistration, String receivedVlinkGuid, String receivedAccessToken,
															 String ip) throws IllegalAccessException {
		if (isHavingConfirmedGuid(server)) {
			logger.debug("connector already registered - validating credentials");
			validateWebRegistration(server,receivedAccessToken, receivedVlinkGuid);
			return;
		}
		VlinkWebCredentials webCredentials = server.getTemporaryWebCredentials();
		// Temporary credentials are set by createOrUpdateRegistrationForGuid when the
		// registration's status named this server's core id; without them the confirmation is
		// refused.
		if (null == webCredentials) {
			throw new IllegalAccessException("wrong credentials: confirmation is not authorized");
		}

		logger.debug("Confirmation - validating credentials");
		checkReceivedCredentialsForExistingServer(webCredentials, receivedVlinkGuid, receivedAccessToken);
		checkRegistrationForExistingServer(webCredentials, server);
		// Order: complete the web registration, apply the status, mark the install command
		// succeeded, then drop the pending registration.
		server.completeWebRegistration(ip);

		// Apply the status carried by the pending registration
		server.processIncomingStatus(pendingRegistration.getStatus());
		server.setInstallCommandAsSucceeded();
		removeFromRepository(pendingRegistration);
	}



	/**
	 * Checked in this order, so a request missing both token and GUID reports the missing token.
	 */
	private void assertWebCredentialsNotEmpty(String vlinkGuid, String accessToken, String coreId) throws IllegalAccessException {
		if (Strings.isNullOrEmpty(accessToken)) {
			throw new IllegalAccessException("No Access Token was given");
		}
		if (Strings.isNullOrEmpty(vlinkGuid)) {
			throw new IllegalAccessException("No connector Guid");
		}
		if (Strings.isNullOrEmpty(coreId)) {
			throw new IllegalAccessException("No connector core id");
		}
	}


	/**
	 * The received GUID must equal the server's current vlink GUID before the token is checked by
	 * the authorization service.
	 */
	private void validateWebRegistration(BaseVlinkState server, String accessToken, String vlinkGuid) throws IllegalAccessException {
		if (!vlinkGuid.equals(server.getAllIds().getVlinkGuid())) {
			logger.warn("server has different connector guid.( " + server.getAllIds().getVlinkGuid() + " )");
			throw new IllegalAccessException("server has different connector guid");
		}
		vlinkAuthorizationService.validateAccessToken(accessToken, server);
	}

	/**
	 * Validates against the pending registration, removes it, then persists or merges the endpoint
	 * before filling its cached state.
	 */
	private void handleConfirmationForNewEndpointServer(String receivedVlinkGuid,	String receivedAccessToken, String ip, ConnectorWebRegistration confirmedPendingRegistration) throws IllegalAccessException {
		checkRegistrationForNewServer(confirmedPendingRegistration,	receivedAccessToken, receivedVlinkGuid);

		logger.info("New self-announced connector is confirmed, creating server for it");
		removeFromRepository(confirmedPendingRegistration);
		EndpointServer endpointServer = addEndpointServerFor(confirmedPendingRegistration, ip);
		initBaseVlinkStateFor(endpointServer, confirmedPendingRegistration);
	}



	/**
	 * A null pending registration means this GUID never registered, which gives the same refusal
	 * message as a GUID mismatch.
	 */
	private void checkRegistrationForNewServer(ConnectorWebRegistration pendingRegistration, String accessToken, String vlinkGuid) throws IllegalAccessException {
		if (null == pendingRegistration) {
			throw new IllegalAccessException("wrong credentials: confirmation is not authorized");
		}

		logger.debug("new server registration - validating credentials");

		VlinkWebCredentials webCredentials = pendingRegistration.getVlinkWebCredentials();
		if (!vlinkGuid.equals(webCredentials.getVlinkSelfCreatedGuid())) {
			logger.warn("registration has different connector guid.( " + vlinkGuid + " )");
			throw new IllegalAccessException("wrong credentials: confirmation is not authorized");
		}
		// Compares the received token with the one issued at registration; the GUID is passed
		// alongside, and the authorization service decides how a mismatch is reported.
		vlinkAuthorizationService.assertEqualAccessTokens(webCredentials.getVlinkSelfCreatedGuid(), accessToken, webCredentials.getVlinkHttpAccessToken());
	}


	/**
	 * Same GUID-then-token check as for a new server, but against the temporary credentials held
	 * by the cached server.
	 */
	private void checkReceivedCredentialsForExistingServer(VlinkWebCredentials registeredCredentials, String vlinkGuid, String accessToken) throws IllegalAccessException {
		if (!vlinkGuid.equals(registeredCredentials.getVlinkSelfCreatedGuid())) {
			logger.warn("registration has different connector guid.( " + vlinkGuid + " )");
			throw new IllegalAccessException("wrong credentials: confirmation is not authorized");
		}
		vlinkAuthorizationService.assertEqualAccessTokens(registeredCredentials.getVlinkSelfCreatedGuid(), accessToken, registeredCredentials.getVlinkHttpAccessToken());
	}


	/**
	 * Matches the given credentials against the server's current temporary credentials, GUID first
	 * and then access token.
	 */
	private void checkRegistrationForExistingServer(VlinkWebCredentials offeredCredentials, BaseVlinkState server) throws IllegalAccessException {
		VlinkWebCredentials registeredCredentials = server.getTemporaryWebCredentials();
		if (!offeredCredentials.getVlinkSelfCreatedGuid().equals(registeredCredentials.getVlinkSelfCreatedGuid())) {
			logger.warn("server has different connector guid.( " + registeredCredentials.getVlinkSelfCreatedGuid()+ " )");
			throw new IllegalAccessException("server has different connector uid.");
		}
		vlinkAuthorizationService.assertEqualAccessTokens(server.getAllIds().getVlinkGuid(), offeredCredentials.getVlinkHttpAccessToken(), registeredCredentials.getVlinkHttpAccessToken());
	}


	/**
	 * Finds an existing endpoint to merge with. When merging by hostname only, the hostname alone
	 * decides. Otherwise the request IP plus hostname is tried, then MAC plus hostname. For
	 * example, with the property off and no IP match, a host whose MAC and hostname match an
	 * existing endpoint is merged into it rather than created anew.
	 */
	private EndpointServer addEndpointServerFor(ConnectorWebRegistration confirmedPendingRegistration, String ip) {
		String hostName = confirmedPendingRegistration.getStatus().getStatusProto().getInstallStatus().getCurrentVlink().getHostDns();
		boolean mergeEndpointsByHostnameOnly = branoviaProperties.getMergeEndpointsByHostnameOnly();
		EndpointServer endpoint = null;
		if(mergeEndpointsByHostnameOnly) {
			endpoint = endpointServerComponent.findByHostname(hostName);
		} else {
			endpoint = endpointServerComponent.findByIpsAndHostname(Collections.singletonList(ip), hostName);
			if (endpoint == null) {
				endpoint = endpointServerComponent.findByMacAndHostname(confirmedPendingRegistration.getStatus().getMacAddress(), hostName);
			}
		}

		// No match: a new standalone endpoint is built from the registration's status and created
		// without a permission check.
		if (endpoint == null) {
			endpoint = populateStandaloneProperties(new EndpointServer(), ip, confirmedPendingRegistration.getStatus(),
					confirmedPendingRegistration.getCoreId());
			logger.info(String.format("Persisting new self-announced endpoint with connector: %s[%s]", hostName, ip));
			return endpointServerComponent.createWithoutPermissionCheck(endpoint);
		} else {
			DiscoverySource discoverySource = endpoint.getDiscoverySource();
			logger.info("Confirming registration for existing Endpoint Server: host {}, ip(-s) [{}], core-server-id {}, current DS [name: {}, type: {}]",
					endpoint.getHostName(), endpoint.getIps(), endpoint.getCoreServerId(),
					discoverySource != null ? discoverySource.getName() : "none",
					discoverySource != null ? discoverySource.getType() : "none");
			// A matched endpoint must already have cached state; if it does not,
			// ServerCacheMapStateException is thrown and nothing is updated.
			BaseVlinkState baseVlinkState = CacheHelper.getInstance().getServerCacheMap().getServerByCoreServerId(endpoint.getCoreServerId());
			if(baseVlinkState == null) {
				logger.info("System is resolving Endpoints duplication by {}", mergeEndpointsByHostnameOnly ? "hostname only" : "hostname and ip");
				logger.warn("Could not find server with hostname {} and ip {} in Server Cache Map for Core Server Id: {}", hostName, ip, endpoint.getCoreServerId());
				throw new ServerCacheMapStateException("Missing server with hostname " + hostName + " in Server Cache Map for Core Server Id: " + endpoint.getCoreServerId());
			} else {
				// The cached server is re-added below once it has been updated
				CacheHelper.getInstance().getServerCacheMap().removeServer(baseVlinkState);
				endpoint = populateCommonProperties(endpoint, ip, confirmedPendingRegistration.getStatus(), confirmedPendingRegistration.getCoreId());
				endpoint.setConnectorToken(confirmedPendingRegistration.getVlinkWebCredentials().getVlinkHttpAccessToken());
				endpoint.setProtocolInUse(DriverType.WEB.name());
				// The cached state is refreshed from the updated endpoint, and its vlink id is set
				// to the endpoint's core server id before it goes back into the cache.
				baseVlinkStateFactory.updateFrom(baseVlinkState, endpoint);
				baseVlinkState.setVlinkId(endpoint.getCoreServerId());
				CacheHelper.getInstance().getServerCacheMap().addServer(baseVlinkState);
				logger.info("Self-announced endpoint server was merged");
				// The new connector numbers its statuses afresh: nothing is stored yet under its new core id, so the
				// previous connector's last status number is forgotten and the registration's status is taken
				baseVlinkState.resetLastSequenceNumber();
				// The result of endpointService.update is returned, so initBaseVlinkStateFor looks
				// up the cache by that endpoint's core server id.
				return endpointService.update(endpoint);
			}
		}
	}

	/**
	 * Standalone endpoints take their host name as display name. Tags and credentials may then be
	 * replaced from a previous identity of the same connector.
	 */
	private EndpointServer populateStandaloneProperties(EndpointServer endpoint, String ip, VlinkStatus status, String coreId) {
		endpoint = populateCommonProperties(endpoint, ip, status, coreId);
		endpoint.setName(endpoint.getHostName());
		endpoint.setType(MachineType.STANDALONE);

		copyPreviousConfigurationIfNeeded(endpoint, status);

		return endpoint;
	}

	/**
	 * Only the first previous identity is used. If an endpoint exists for its GUID, its tags and
	 * credentials are copied over; otherwise the endpoint stays as built from the status.
	 */
	private void copyPreviousConfigurationIfNeeded(EndpointServer endpoint, VlinkStatus status) {
		List<Config.Identity> previousIdentities = status.getStatusProto().getInstallStatus().getCurrentCfg().getCsClient().getPreviousIdentitiesList();
		if(CollectionUtils.isNotEmpty(previousIdentities)) {
			EndpointServer previous = endpointService.readByConnectorGuid(previousIdentities.get(0).getVlinkGuid());
			if (previous != null) {
				Set<Tag> oldTags = endpoint.getTags();
				endpoint.setTags(previous.getTags());
				if(branoviaProperties.getLogTagsChangesEnabled()) {
					logger.info(EndpointServer.getTagLogString("VLinkNetworkEventListener.copyPreviousConfigurationIfNeeded", endpoint, oldTags));
				}
				endpoint.setCredentials(previous.getCredentials());
			}
		}
	}

	private EndpointServer populateCommonProperties(EndpointServer endpoint, String ip, VlinkStatus status,
			String coreId) {
		// Fills the endpoint from the status, stamped with the current time.
		endpoint = ConnectorStatusReader.toEndpointServer(endpoint, status, coreId, new Date());

		// The request IP is used only when the status reported no IPs.
		if (endpoint.getIps().isEmpty()) {
			endpoint.setIp(ip);
		}
		endpoint.setProtocolInUse(DriverType.WEB.name());

		return endpoint;
	}



	private void removeFromRepository(ConnectorWebRegistration temporaryRegistration) {
		webRegistrationRepository.remove(temporaryRegistration);
	}


	/**
	 * Both branches build the same registration, and it is always added to the repository. For a
	 * server already cached under the status's core id, any confirmed GUID is cleared first, and
	 * the new credentials are set as temporary ones for the confirmation step to check.
	 */
	private ConnectorWebRegistration createOrUpdateRegistrationForGuid(String vlinkGuid, VlinkStatus status) {
		BaseVlinkState server = findServerByCoreIdInStatus(status);
		ConnectorWebRegistration registration;
		if (server != null) {
			logger.debug("Overwriting connector web credentials with newly confirmed ones");

			clearAnyExistingGuid(server);

			registration = new ConnectorWebRegistration(vlinkGuid, status);
			server.setTemporaryWebCredentials(registration.getVlinkWebCredentials());
		} else {
			logger.debug("Adding pending connector web registration");

			registration = new ConnectorWebRegistration(vlinkGuid, status);
		}
		webRegistrationRepository.add(registration);

		return registration;
	}

	/**
	 * A server without a confirmed GUID is left untouched; otherwise its current web credentials
	 * are cleared so the new registration replaces them.
	 */
	private void clearAnyExistingGuid(BaseVlinkState server) {
		if (!isHavingConfirmedGuid(server)) {
			logger.debug("No previously-confirmed GUID exists for this server");
			return ;
		}
		logger.warn("Replacing previously-confimed GUID (no support for server cloning yet)");
		server.clearCurrentWebCredentials();
	}

	/**
	 * A GUID counts as confirmed when it is non-null and non-empty.
	 */
	private boolean isHavingConfirmedGuid(BaseVlinkState server) {
		return !Strings.isNullOrEmpty(server.getAllIds().getVlinkGuid());
	}

	/**
	 * The core id comes from the connector's loader configuration. A blank id returns null, so the
	 * registration is treated as coming from a new server.
	 */
	private BaseVlinkState findServerByCoreIdInStatus(VlinkStatus status) {
		Installer.VlinkLoaderConf vlinkConf = status.getVlinkConfiguration();
		String vlinkCoreId = vlinkConf.getVlinkCoreId();
		if (StringUtils.isBlank(vlinkCoreId)) {
			return null;
		}
		return CacheHelper.getInstance().getServerCacheMap().getServerByCoreServerId(vlinkCoreId);
	}



	/**
	 * Long-poll request for the next command. An unknown GUID is refused before the request goes
	 * async. Then the timeout, listener and refresh task are set up, and the connection is stored
	 * under the server's vlink id. Last, the server is marked up and installed.
	 */
	public void onNextCommandCallReceived(String vlinkGuid, HttpServletRequest req, HttpServletResponse resp) throws IllegalAccessException {
		BaseVlinkState server = CacheHelper.getInstance().getServerCacheMap().getServerByConnectorGuid(vlinkGuid);
		if (server == null) {
			throw new IllegalAccessException("wrong credentials: confirmation is not authorized");
		}

		AsyncContext asyncContext  = req.startAsync(req, resp);

		String connectionId = req.getParameter("connectionid");
		String coreid = server.getVlinkId();

		try (MdcHelper mdc = MdcHelper.get()) {
			mdc.setLongPollConnectionId(connectionId);
			mdc.setServerContext(server);

			logger.debug("Connector invoked get longpollrequest");

			// Upper bound on how long the long poll request may stay suspended
			setSecondTierTimeout(asyncContext);

			LongPollConnectionRepository.ConnectionData connectionData = longPollConnectionRepository.createConnectionData(asyncContext, connectionId);
			LongPollConnectionListener listener = new LongPollConnectionListener(connectionData, longPollConnectionRepository);
			asyncContext.addListener(listener, req, resp);

			createAndScheduleRefreshTask(listener, connectionData);

			// Keyed by the server's vlink id, the same key registration uses to complete stale
			// connections.
			longPollConnectionRepository.addConnection(coreid, connectionData);

			server.clearSuspensionDueToLongPollConnectionUnavailableException();
			server.markVmIsUp();
			server.setConnectorInstalled();
		}
	}



	/**
	 * Passes one hour (3,600,000 ms) to the config lookup and applies the result as the async
	 * timeout.
	 */
	private void setSecondTierTimeout(AsyncContext asyncContext) {
		long connectionTimeout = SystemConfig.getInstance().getStandaloneVlinkConnectSecondTierTimeoutMillis(TimeUnit.HOURS.toMillis(1));
		asyncContext.setTimeout(connectionTimeout);
	}


	/**
	 * Passes two minutes (120,000 ms) to the config lookup for the refresh delay. The task is
	 * stored on the connection data before it is scheduled, so the connection holds its own
	 * refresh task.
	 */
	private TimerTask createAndScheduleRefreshTask(final LongPollConnectionListener listener, LongPollConnectionRepository.ConnectionData connectionData) {
		long refreshTimeoutMillis = SystemConfig.getInstance().getStandaloneVlinkConnectTimeoutMillis(TimeUnit.MINUTES.toMillis(2));
		TimerTask refreshTask = new TimerTask() {

			@Override
			public void run() {
				try {
					listener.onLongPollRefreshNeeded();
				} catch(RuntimeException e) {
					logger.error("Caught exception while trying to refresh long poll request", e);
				}
			}
		};
		connectionData.setRefreshTask(refreshTask);
		longPollConnectionRepository.scheduleTimeoutForRefresh(refreshTask, refreshTimeoutMillis);

		return refreshTask;
	}


	/**
	 * A lookup by connector GUID in the cache decides duplication; pending registrations in the
	 * repository are not checked.
	 */
	private void failIfAlreadyHaveServerWithThisGuid(String vlinkGuid) throws IllegalAccessException {
		BaseVlinkState generalVlinkState = CacheHelper.getInstance().getServerCacheMap().getServerByConnectorGuid(vlinkGuid);
		if (generalVlinkState != null) {
			logger.warn("Registration failure. Branovia with id: " + vlinkGuid+ " is already registered");
			throw new IllegalAccessException("Branovia with id: " + vlinkGuid+ " is already registered");
		}
	}



	/**
	 * Writes a JSON object with the keys coreid and accessToken. An IOException while writing
	 * becomes IllegalStateException.
	 */
	private void sendAccessTokenAndCoreIdResponse(HttpServletResponse response, String accessToken, String coreid) {
		JsonUtils.JsonMap<String> responseJson = new JsonUtils.JsonMap<String>();
		responseJson.put("coreid", coreid);
		responseJson.put("accessToken", accessToken);
		response.setContentType("application/json");

		logger.debug("Sending access token: {}", ensureShortId(accessToken));

		try {
			response.getOutputStream().print(responseJson.toString());
		} catch (IOException e) {
			throw new IllegalStateException("unable to send response to vlink");
		}
	}


	/**
	 * Shortens ids for logging. A 36-character token becomes its first 8 characters plus ">". Ids
	 * of up to 9 characters, and null, are returned unchanged.
	 */
	private String ensureShortId(String id) {
		if (id != null && id.length() > 9) {
			return id.substring(0, 8) + ">";
		}
		return id;
	}
}
