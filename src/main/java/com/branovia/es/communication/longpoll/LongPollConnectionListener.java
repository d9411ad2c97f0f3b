/*
 * Reacts to the servlet container's lifecycle events for one pending long-poll request, holding
 * the repository entry it was registered with and the shared repository. Timeout, error and an
 * explicit refresh call each set an HTTP status on the stored response. When the vlink GUID parsed
 * from the request URI resolves to a cached server, they then ask the repository to complete and
 * drop the connection under that server's vlink id. Start and completion events only log. The GUID
 * comes from the servlet's URI parser, so every event assumes a request path of the long-poll
 * form.
 */
package com.branovia.es.communication.longpoll;

import com.branovia.es.cache.CacheHelper;
import com.branovia.es.logging.MdcHelper;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.utils.JsonUtils;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongPollConnectionListener implements AsyncListener{
	private static Logger logger = LoggerFactory.getLogger(LongPollConnectionListener.class);

	/**
	 * Repository entry whose async context supplies the response to write; onLongPollRefreshNeeded
	 * also reads the request from it, since that path has no container event.
	 */
	private final LongPollConnectionRepository.ConnectionData connection;
	private final LongPollConnectionRepository longPollConnectionRepository;

	public LongPollConnectionListener(LongPollConnectionRepository.ConnectionData connection, LongPollConnectionRepository longPollConnectionRepository) {
		this.connection = connection;
		this.longPollConnectionRepository = longPollConnectionRepository;
	}

	@Override
	public void onComplete(AsyncEvent asyncEvent) throws IOException {
		HttpServletRequest request = (HttpServletRequest) asyncEvent.getSuppliedRequest();
		String vlinkGuid = LongPollServlet.getVlinkIdFromRequest(request);
		String connectionId = request.getParameter("connectionid");
		BaseVlinkState server = CacheHelper.getInstance().getServerCacheMap().getServerByConnectorGuid(vlinkGuid);
		String vlinkId = null;
		if (server != null){
			vlinkId = server.getVlinkId();
		}
		// Prefers the cached server's vlink id for the log line, falling back to "Guid:" plus the
		// raw GUID when the server is not cached or has no id.
		String idMessage = vlinkId;
		if (idMessage == null){
			idMessage = "Guid:" + vlinkGuid;
		}
		logDebugMsg(asyncEvent, "Async connection completed server " +idMessage+ " connection:"+connectionId);
	}

	/**
	 * Called without a container event, so the request comes from the stored context; it answers
	 * 204, an empty reply, where a container timeout answers 500.
	 */
	public void onLongPollRefreshNeeded(){
		logger.debug("About to refresh {}", connection);
		HttpServletRequest request = (HttpServletRequest) connection.getContext().getRequest();
		completeConnectionAndRemoveFromRepository(request, HttpServletResponse.SC_NO_CONTENT);
	}

	public void onTimeout(AsyncEvent asyncEvent) throws IOException {
		logger.debug("About to apply second tier timeout to {}", connection);
		HttpServletRequest request = (HttpServletRequest) asyncEvent.getSuppliedRequest();
		completeConnectionAndRemoveFromRepository(request, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	/**
	 * The status is set before the repository call so it is already on the response when the
	 * connection is handed off; if the GUID maps to no cached server, only the status is set and
	 * an error is logged, and the repository is not called.
	 */
	private void completeConnectionAndRemoveFromRepository(HttpServletRequest request, int httpReturnCode){
		String vlinkGuid = LongPollServlet.getVlinkIdFromRequest(request);
		String connectionId = request.getParameter("connectionid");
		BaseVlinkState server = CacheHelper.getInstance().getServerCacheMap().getServerByConnectorGuid(vlinkGuid);
		try (MdcHelper mdc = MdcHelper.get()) {
			mdc.setLongPollConnectionId(connectionId);
			mdc.setVlinkGuidContext(vlinkGuid);
			mdc.setCustomDefinedActionContext("onTimeout");

			HttpServletResponse response = (HttpServletResponse) connection.getContext().getResponse();
			response.setStatus(httpReturnCode);
			if (server != null){
				mdc.setServerContext(server);
				String coreId = server.getVlinkId();
				logger.debug("Timeout reached - close connection - returning HTTP code {}", httpReturnCode);

				longPollConnectionRepository.completeConnectionAndRemoveFromRepository(coreId, connectionId);
			}
			else{
				logger.error("Couldn't find server to complete a timed out connection");
			}
		}
	}

	@Override
	public void onError(AsyncEvent asyncEvent) throws IOException {
		HttpServletRequest request = (HttpServletRequest) asyncEvent.getSuppliedRequest();
		String vlinkGuid = LongPollServlet.getVlinkIdFromRequest(request);
		BaseVlinkState server = CacheHelper.getInstance().getServerCacheMap().getServerByConnectorGuid(vlinkGuid);
		String connectionId = request.getParameter("connectionid");
		try (MdcHelper mdc = MdcHelper.get()) {
			mdc.setLongPollConnectionId(connectionId);
			mdc.setVlinkGuidContext(vlinkGuid);
			mdc.setCustomDefinedActionContext("onError");

			HttpServletResponse response = (HttpServletResponse) connection.getContext().getResponse();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			if (server != null){
				mdc.setServerContext(server);
				String coreId = server.getVlinkId();
				logWarningMsg(asyncEvent, "Async connection error");

				// The JSON body is written before the repository call, and also in the branch
				// where no server is found, so the client gets the error text either way.
				writeErrorMessageToResponse(asyncEvent, response);

				longPollConnectionRepository.completeConnectionAndRemoveFromRepository(coreId, connectionId);
			}
			else{
				logWarningMsg(asyncEvent, "Async connection error  (server not found)");
				writeErrorMessageToResponse(asyncEvent, response);
			}
		}
	}

	/**
	 * Wraps getThrowable so that a runtime failure while reading the cause is logged and yields
	 * null instead of breaking the warning log.
	 */
	private Throwable getExceptionFromContext(AsyncEvent asyncEvent) {
		Throwable webError = null;
		try {
			webError =  asyncEvent.getThrowable();
		}
		catch (RuntimeException e){
			logger.error("can't extract exception from async context", e);
		}
		return webError;
	}

	private void writeErrorMessageToResponse(AsyncEvent asyncEvent, HttpServletResponse response) {
		response.setContentType("application/json");
		try {
			JsonUtils.JsonMap<String> responseJson = new JsonUtils.JsonMap<>();
			Throwable cause = asyncEvent.getThrowable();
			// With no throwable on the event, the map gets no entries and is printed as it stands.
			if (cause != null){
				responseJson.put("error", cause.toString());
			}
			response.getOutputStream().print(responseJson.toString());
		}
		catch (IOException e){
			logger.debug("cannot write context to request which had errors {} ",e);
		}
	}

	private void logDebugMsg(AsyncEvent asyncEvent, String msg) {
		// The guard skips the cast and the string building when debug logging is off.
		if (logger.isDebugEnabled()) {
			HttpServletRequest suppliedRequest = (HttpServletRequest) asyncEvent.getSuppliedRequest();
			logger.debug(msg+" - "+ suppliedRequest.getRequestURI(), asyncEvent.getThrowable());
		}
	}

	private void logWarningMsg(AsyncEvent asyncEvent, String msg) {
		HttpServletRequest suppliedRequest = (HttpServletRequest) asyncEvent.getSuppliedRequest();
		Throwable webError = getExceptionFromContext(asyncEvent);
		logger.warn(msg+" - "+suppliedRequest.getRequestURI()+" error: ", webError);
	}

	@Override
	public void onStartAsync(AsyncEvent asyncEvent) throws IOException {
		logDebugMsg(asyncEvent, "Async connection started");
	}
}
