/*
 * Parks at most one pending long-poll servlet request per core id, so that other code can answer
 * it later. A new request for the same id replaces the parked one. Unless both carry the same
 * connection id, the replaced request gets a 400 JSON message and is completed. Callers pull a
 * parked request, waiting briefly if none is there, or complete and remove it with an optional
 * status code. Each entry may hold a refresh TimerTask on the shared timer, cancelled when the
 * entry is taken out.
 */
package com.branovia.es.communication.longpoll;

import com.branovia.es.config.SystemConfig;
import com.branovia.es.utilities.DatesUtils;
import com.branovia.utils.JsonUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongPollConnectionRepository {

	private Logger logger = LoggerFactory.getLogger(LongPollConnectionRepository.class);

	// keyed by the cs ID
	private Map<String, ConnectionData> connectionsMap = new ConcurrentHashMap<>();

	private static LongPollConnectionRepository instance = new LongPollConnectionRepository();
	/**
	 * Replaced by scheduleTimeoutForRefresh when scheduling throws.
	 */
	private Timer longPollRefreshTimer = new Timer("LPTimer");

	private LongPollConnectionRepository() {
	}

	public static LongPollConnectionRepository getInstance() {
		return instance;
	}

	/**
	 * Builds host:port for logs, using the first X-Forwarded-For entry when present and otherwise
	 * the socket's remote host; e.g. header "hostA, hostB" with port 51000 gives "hostA:51000".
	 */
	private String getAsyncContextToString(AsyncContext context) {
		if (context == null || context.getRequest() == null) {
			return "";
		}

		String remoteHost = null;
		ServletRequest request = context.getRequest();
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) context.getRequest();
			remoteHost = httpRequest.getHeader("X-Forwarded-For");
			if (StringUtils.isNotEmpty(remoteHost)) {
				remoteHost = remoteHost.split(",")[0];
			}
		}

		if (StringUtils.isEmpty(remoteHost))
			remoteHost = request.getRemoteHost();

		return remoteHost + ":" + context.getRequest().getRemotePort();
	}

	public void addConnection(String coreId, ConnectionData connectionData) {

		// add the new connection, replacing the old one if exists
		ConnectionData lastConnectionData = connectionsMap.put(coreId, connectionData);

		// if there is an old context to close (timeout or new request from same vlink)
		if (lastConnectionData != null) {

			// same connection id: the old one is just overridden without closing it
			if (lastConnectionData.getConnectorId() != null && lastConnectionData.getConnectorId().equals(connectionData.getConnectorId())) {

				if (logger.isDebugEnabled()) {
					logger.debug("Old connection {} and new connection {} have the same connection id, the connection is replaced without closing it", lastConnectionData, connectionData);
				}
				// A matching connector id means the same request was stored again, so it is
				// neither answered with an error nor has its refresh task cancelled.
				return;
			}

			// if there is an old context to close (timeout or new request from same vlink)
			if (logger.isDebugEnabled()) {
				logger.debug("Overriding old connection {} with {}", lastConnectionData, connectionData);
			}

			// The refresh task is cancelled before the request is completed, so it does not run
			// later against a finished request; a failure while answering is only logged and the
			// new entry stays stored.
			cancelRefreshFor(lastConnectionData);
			try {
				closeRequestWhichWasReplaced(lastConnectionData);
			} catch (Exception e) {
				logger.error("Failed to close connection {} to vlink {}", lastConnectionData.getConnectorId(), coreId);
			}
		} else {
			logger.debug("Add new connection {}. No old connection found", connectionData);
		}
	}

	private void cancelRefreshFor(ConnectionData lastConnectionData) {
		boolean wasRefreshTaskCanceled = cancelTimeout(lastConnectionData);
		if (wasRefreshTaskCanceled) {
			if (logger.isDebugEnabled()) {
				logger.debug("Canceled refresh for connection {}", lastConnectionData);
			}
		} else {
			logger.warn("Couldn't cancel connection {}, this might mean it was already refreshed", lastConnectionData);
		}
	}

	public ConnectionData createConnectionData(AsyncContext context, String connectionId) {
		return new ConnectionData(context, connectionId);
	}

	/**
	 * A failed body write is only logged; the context is still completed so the replaced request
	 * does not stay open.
	 */
	private void closeRequestWhichWasReplaced(ConnectionData lastConnectionData) {
		AsyncContext oldContext = lastConnectionData.getContext();

		//set the response status code and content type
		HttpServletResponse oldResponse = (HttpServletResponse) oldContext.getResponse();
		oldResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		oldResponse.setContentType("application/json");

		try {
			JsonUtils.JsonMap<String> responseJson = new JsonUtils.JsonMap<>();
			responseJson.put("message", "Long poll requested was received while another request already exists");
			oldResponse.getOutputStream().print(responseJson.toString());
		} catch (IOException e) {
			logger.debug("Cannot write context to older request", e);
		}
		logger.warn("Old connection {} has completed", lastConnectionData);

		lastConnectionData.getContext().complete();
	}

	/**
	 * The atomic remove hands each parked request to one caller only; with none parked, it polls
	 * for the configured wait and then returns null.
	 */
	public AsyncContext pullConnectionAndCancelRefreshTimeout(String coreId) {
		ConnectionData connectionData = tryToGetAndRemoveConnection(coreId);
		if (connectionData == null) {
			connectionData = waitForAvailableConnection(coreId);
		}

		if (connectionData == null) {
			logger.debug("retrive connection from repository - no connection found.");
			return null;
		}
		logger.debug("retrive connection from repository and remove it. connection index: {}", connectionData.getConnectorId());
		return connectionData.getContext();
	}

	/**
	 * No task counts as success; otherwise TimerTask.cancel returns false if the one-shot task
	 * already ran, was already cancelled or was never scheduled.
	 */
	private boolean cancelTimeout(ConnectionData connectionData) {
		TimerTask timeoutTask = connectionData.getRefreshTask();
		if (timeoutTask == null) {
			logger.warn("No timeout task to cancel - continue as usual");
			return true;
		}
		return timeoutTask.cancel();
	}

	/**
	 * Removes the entry whatever its connection id and sets the status only when a code is given;
	 * a missing entry is a no-op.
	 */
	public void completeConnectionAndRemoveFromRepository(String coreId, Integer responseCode) {
		ConnectionData connectionData = tryToGetAndRemoveConnection(coreId);

		if (connectionData == null) {
			logger.debug("Connection not found to remove from repository");
			return;
		}

		AsyncContext asyncContext = connectionData.getContext();
		setHttpCodeIfNeeded(responseCode, asyncContext);
		completeConnection(asyncContext);
	}

	private void setHttpCodeIfNeeded(Integer responseCode, AsyncContext asyncContext) {
		if(responseCode != null) {
			HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
			response.setStatus(responseCode);
		}
	}
	/**
	 * The cast selects the Integer overload, since a bare null would match both it and the String
	 * overload.
	 */
	public void completeConnectionAndRemoveFromRepository(String coreId) {
		completeConnectionAndRemoveFromRepository(coreId, (Integer)null);
	}

	/**
	 * With an id and an entry, the two-argument remove drops only that exact entry, so a request
	 * stored after the lookup stays parked; no status is set on this path.
	 */
	public void completeConnectionAndRemoveFromRepository(String coreId, String connectionId) {
		ConnectionData connectionData = connectionsMap.get(coreId); ;
		if(connectionId != null && connectionData != null){
			String cachedConnectionId = connectionData.getConnectorId();
			if(!connectionId.equals(cachedConnectionId)){
				logger.warn("requested to remove connection which has already been removed. stored request id {}", cachedConnectionId);
				return;
			}
			if(!connectionsMap.remove(coreId, connectionData)){
				logger.warn("requested to remove connection which has already been removed. request id {}", connectionId);
				return;
			}
			cancelTimeout(connectionData);
			completeConnection(connectionData.getContext());
			return;
		}
		completeConnectionAndRemoveFromRepository(coreId);
	}

	/**
	 * Exceptions from complete are logged, not thrown, so callers continue.
	 */
	public void completeConnection(AsyncContext connection) {
		try {
			if (connection != null) {
				logger.debug("Connection {} was completed", getAsyncContextToString(connection));
				connection.complete();
			} else {
				logger.debug("called web connection complete of null connection ");
			}
		} catch (Exception e) {
			logger.error("Failed to close connection {} due to {}", getAsyncContextToString(connection), e.getMessage());
		}
	}

	/**
	 * After a runtime failure, such as IllegalStateException from a cancelled timer, a new timer
	 * is made and scheduling is retried once; a second failure is only logged.
	 */
	public void scheduleTimeoutForRefresh(TimerTask refreshTask, long refreshTimeoutMillis) {
		try {
			longPollRefreshTimer.schedule(refreshTask, refreshTimeoutMillis);
		} catch (RuntimeException re) {

			longPollRefreshTimer = new Timer("LPTimer");

			logger.warn("Recreated timer after an exception", re);

			try {
				longPollRefreshTimer.schedule(refreshTask, refreshTimeoutMillis);
			} catch (Exception ex) {
				logger.error("Non recoverable timer issue", ex);
			}
		}
	}

	private ConnectionData tryToGetAndRemoveConnection(String coreId) {
		ConnectionData retVal = getAndRemove(coreId);
		logResult(retVal);
		return retVal;
	}

	private ConnectionData getAndRemove(String coreId) {
		if (coreId == null) {
			logger.debug("try to remove connection which is null");
			return null;
		}

		// The remove is atomic, so two callers cannot both get this entry; a false cancel means
		// the refresh task already began and is only traced.
		ConnectionData connectionData = connectionsMap.remove(coreId);

		if (connectionData == null)
			return null;

		// the connection was available and we removed it (key was found in the map)
		boolean connectionAvailable = cancelTimeout(connectionData);
		if (!connectionAvailable) {
			logger.trace("Refresh timer task not cancelled, it has already started to run (possibly we are in it right now: {}", connectionData.toStringCached);
		}

		return connectionData;
	}

	private void logResult(ConnectionData context) {
		if (context != null) {
			logger.debug("Found a connection {} ", context);
		}
	}

	/**
	 * Polls every 500 ms until an entry appears or the wait runs out; with a configured 1000 ms it
	 * checks at about 500 and 1000 ms, then the loop condition fails.
	 */
	private ConnectionData waitForAvailableConnection(String coreId) {
		long waitStartTime = System.currentTimeMillis();
		long maxWaitTimeMillis = SystemConfig.getInstance().getTimeToWaitForVlinkWebConnection(1000);
		ConnectionData connectionData = null;

		while (connectionData == null && System.currentTimeMillis() - waitStartTime < maxWaitTimeMillis) {
			waitAlittle(coreId);
			connectionData = tryToGetAndRemoveConnection(coreId);
		}

		return connectionData;
	}

	private void waitAlittle(String coreId) {
		try {
			long sleepTime = 500;
			logger.debug("Going to sleep for {} millis for vlink {}", sleepTime, coreId);
			Thread.sleep(sleepTime);
		} catch (InterruptedException ieex) {
			// this exception is OK
		}
	}

	/**
	 * The log text is built once at construction, and only the refresh time, which is set later,
	 * is computed on each toString call.
	 */
	public class ConnectionData {

		private final AsyncContext context;
		private final String connectorId;
		private final String toStringCached;

		private TimerTask refreshTask;

		ConnectionData(AsyncContext context, String connectorId) {
			this.context = context;
			this.connectorId = connectorId;
			this.toStringCached = createToString();
		}

		public String toString() {
			String refreshTimeString = getRefreshTask() == null ? "" : DatesUtils.toString(getRefreshTask().scheduledExecutionTime());
			return toStringCached + ", refresh " + refreshTimeString;
		}

		private String createToString() {
			return "" + getConnectorId() + ":" + getAsyncContextToString(getContext());
		}

		public AsyncContext getContext() {
			return context;
		}

		String getConnectorId() {
			return connectorId;
		}

		TimerTask getRefreshTask() {
			return refreshTask;
		}

		public void setRefreshTask(TimerTask refreshTask) {
			this.refreshTask = refreshTask;
		}
	}

}
