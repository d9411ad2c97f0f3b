/*
 * Spring MVC controller under /vlink that takes connector traffic over HTTP: registration with a
 * status body, registration confirmation, status uploads and file uploads. Each handler sets the
 * logging MDC context and checks that the WEB protocol is configured. It then authorizes by GUID
 * and token or hands off to the registration service, and passes parsed data to the network event
 * listener. The exception handlers at the end turn failures into HTTP codes: bad input 400, auth
 * failure 401, WEB not configured 404, general failure or illegal state 500, unsupported connector
 * web request 503.
 */
package com.branovia.es.communication;

import com.branovia.es.VLinkNetworkEventListener;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.logging.MdcHelper;
import com.branovia.vlink.VlinkProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/vlink" )
public class VLinkCommunicationServlet {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * File-name prefix for temp files that hold uploaded request bodies.
	 */
	private static final String PREFIX = "filesFromVlink";
	
	@Autowired
	private VLinkNetworkEventListener networkEventListener;

	@Autowired
	private VlinkAuthorizationService vlinkAuthorizationService;
	
	@Autowired
	private VlinkRegistrationService registrationService;
	
	@Autowired
	private WebProtocolValidationService webProtocolValidationService;
	
	/**
	 * No token check here: the body is parsed as a protobuf Status and passed, together with the
	 * raw response, to the registration service.
	 */
	@RequestMapping(value = "/{vlinkGuid}/register2", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public void registerWithStatus(@PathVariable String vlinkGuid,
			HttpServletRequest request, HttpServletResponse response) throws IllegalAccessException {
		try (MdcHelper mdc = MdcHelper.get();) {
			String ip = getRemoteIp(request);
			mdc.setIpAndPort(ip, 0);
			mdc.setVlinkGuidContext(vlinkGuid);
			mdc.setCustomDefinedActionContext("Register");
			logger.debug("register2 invoked");
			try {
				// Throws UnsupportedOperationException (404) before the body is read when WEB is
				// not in the protocol priority list.
				webProtocolValidationService.isSupported();
				// A parse failure surfaces here as IllegalArgumentException, which none of these
				// catches intercept, so it reaches the 400 handler.
				VlinkStatus status = parseStatus(request.getInputStream());
				registrationService.register(vlinkGuid, status, response);
			} catch (IllegalAccessException ex) {
				// Logs and rethrows, so the 401 handler answers.
				unauthorizedExpLogAndRethrow(request, ex);
			} catch (IOException e) {
				logger.error("Communication error", e);
				throw new WebGeneralFailureException("Communication error", e);
			}
		}
	}

	/**
	 * The body is a JSON object of string values. If neither the header nor the query parameter
	 * holds a token, getAccessToken throws IllegalArgumentException, which reaches the 400
	 * handler.
	 */
	@RequestMapping(value = "/{vlinkGuid}/confirmRegistration2", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void confirmRegistration(@PathVariable String vlinkGuid,
			@RequestBody String confirmationParams,
			HttpServletRequest request) throws IllegalAccessException {
		try (MdcHelper mdc = MdcHelper.get();) {
			mdc.setCustomDefinedActionContext("Confirm2");
			mdc.setVlinkGuidContext(vlinkGuid);
			String ip = getRemoteIp(request);
			mdc.setIpAndPort(ip, 0);
			logger.info("confirmRegistration2 invoked");
			
			try {
				webProtocolValidationService.isSupported();
				String accessToken = this.vlinkAuthorizationService.getAccessToken(request);
				registrationService.confirmRegistration(confirmationParams, ip, vlinkGuid, accessToken);
			} catch (IllegalAccessException ex) {
				unauthorizedExpLogAndRethrow(request, ex);
			} 
		}
	}

	/**
	 * Authorization runs in its own try, so a failed check ends in 401 before the body is read.
	 * The status is tagged as coming from WEB and sent on with the optional statusId query
	 * parameter (null when absent) and the caller IP.
	 */
	@RequestMapping(value = "/{vlinkId}/status", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public void processStatus(
			@PathVariable String vlinkId, HttpServletRequest request) throws IllegalAccessException {
		try (MdcHelper mdc = MdcHelper.get();) {
			mdc.setVlinkGuidContext(vlinkId);
			mdc.setWebCallbackActionContext(ActionTypeEnum.GET_STATUS);
			String ip = getRemoteIp(request);
			mdc.setIpAndPort(ip, 0);
			try {
				webProtocolValidationService.isSupported();
				this.vlinkAuthorizationService.isAuthorized(vlinkId, request);
			} catch (IllegalAccessException ex) {
				unauthorizedExpLogAndRethrow(request, ex);
			}
			try {
				// The try-with-resources closes the request stream after parsing. A malformed body
				// here gives 500, not 400: the IllegalArgumentException from parseStatus is a
				// RuntimeException, so the catch below wraps it.
				try (InputStream inputStream = request.getInputStream()) {
					VlinkStatus status = parseStatus(inputStream);
					status.setStatusOrigin("WEB");
					String statusId = request.getParameter("statusId");
					networkEventListener.onStatusReceived(vlinkId, status, statusId, ip);
				}
			} catch (IOException e) {
				logger.error("Communication error", e);
				throw new WebGeneralFailureException("Communication error", e);
			} catch (RuntimeException e){
				logger.error("general failure", e);
				throw new WebGeneralFailureException("general failure", e);
			}
		}
	}



	/**
	 * Logs the reason and caller IP, then rethrows the same exception, so callers' catch blocks
	 * still end in a throw.
	 */
	private void unauthorizedExpLogAndRethrow(HttpServletRequest request,
			IllegalAccessException ex) throws IllegalAccessException {
		logger.error("vlink request not authorized: {} from ip: {}", ex.getLocalizedMessage(), getRemoteIp(request));

		throw ex;
	}

	@RequestMapping(value = "/{vlinkId}/{commandId}/file", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public void uploadFile(
			@PathVariable String vlinkId,
			@PathVariable String commandId, HttpServletRequest request) throws IllegalAccessException {
		try (MdcHelper mdc = MdcHelper.get();) {
			try {
				mdc.setVlinkGuidContext(vlinkId);
				mdc.setWebCallbackActionContext(ActionTypeEnum.GET_FILE);
				
				webProtocolValidationService.isSupported();
				this.vlinkAuthorizationService.isAuthorized(vlinkId, request);

				// The body is read only after both checks above have passed.
				File tmpFile = getTmpFileFromRequest(request);
				this.networkEventListener.onFileReceived(vlinkId, commandId, tmpFile);
			} catch (IllegalAccessException ex) {
				unauthorizedExpLogAndRethrow(request, ex);
			} catch (IOException e) {
				logger.error("can't process file", e);
				throw new WebGeneralFailureException("can't process file", e);
			} catch (RuntimeException e) {
				logger.error("general failure", e);
				throw new WebGeneralFailureException("general failure", e);
			}
		}
	}

	

	/**
	 * Creates a temp file named with PREFIX and the default ".tmp" suffix, marks it for deletion
	 * at JVM exit, and copies the whole body into it. Only the output stream is closed here; the
	 * request input stream is not.
	 */
	private File getTmpFileFromRequest(HttpServletRequest request)
			throws IOException {
		InputStream inputStream = request.getInputStream();
		File tmpFile = File.createTempFile(PREFIX, null);
		tmpFile.deleteOnExit();
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(tmpFile);
			IOUtils.copy(inputStream, outputStream);
		} finally {
			IOUtils.closeQuietly(outputStream);
		}
		return tmpFile;
	}

	/**
	 * Protobuf reports a malformed body as an IOException, which becomes IllegalArgumentException.
	 * Other runtime errors become WebGeneralFailureException.
	 */
	private VlinkStatus parseStatus(InputStream inputStream) {
		VlinkStatus status;
		try {
			status = new VlinkStatus(VlinkProtocol.Status.parseFrom(inputStream));
		} catch (IOException e) {
			logger.error("Status file parsing failed", e);
			throw new IllegalArgumentException("Status file parsing failed", e);
		} catch (RuntimeException e){
			logger.error("Status file parsing failed", e);
			throw new WebGeneralFailureException("Status file parsing failed", e);
		}
		
		return status;
	}

	
	/**
	 * Prefers the first comma-separated entry of X-Forwarded-For, untrimmed; for "client, proxy"
	 * it returns "client". Otherwise it uses the socket peer address, or the placeholder when that
	 * is null.
	 */
	private String getRemoteIp(HttpServletRequest request)
	{
		String xForwardedFor = request.getHeader("X-Forwarded-For");
		if (xForwardedFor != null) {
			return xForwardedFor.split(",")[0];
		}
		
		String ip = request.getRemoteAddr();
		if (null == ip) {
			return "<unknown ip>";
		}
		
		return ip;
	}

	/**
	 * The handler bodies are empty: the response carries only the status code from the annotation.
	 */
	@ExceptionHandler(IllegalArgumentException.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	public void handleBadArgumentsException(IllegalArgumentException ex) {		
	}

	@ExceptionHandler(IllegalAccessException.class)
	@ResponseStatus(value = HttpStatus.UNAUTHORIZED)
	public void handleUnauthorizedException(IllegalAccessException ex) {		
	}

	/**
	 * Raised by WebProtocolValidationService when WEB is not configured.
	 */
	@ExceptionHandler(UnsupportedOperationException.class)
	@ResponseStatus(value = HttpStatus.NOT_FOUND)
	public void handleNotFoundException(UnsupportedOperationException ex) {		
	}

	@ExceptionHandler(WebGeneralFailureException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public void handleInternalErrorException(WebGeneralFailureException ex) {		
	}

	@ExceptionHandler(IllegalStateException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public void handleInternalErrorException(IllegalStateException ex) {		
	}

	/**
	 * VlinkRegistrationService.register catches this exception itself, so the register2 path
	 * answers 200 rather than reaching this handler.
	 */
	@ExceptionHandler(ConnectorWebRequestNotSupportedException.class)
	@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE)
	public void handleServiceUnavilableException(ConnectorWebRequestNotSupportedException ex) {		
	}
}
