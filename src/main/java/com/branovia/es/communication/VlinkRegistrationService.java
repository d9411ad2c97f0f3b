/*
 * Bridges registration requests from the controller to the network event listener and turns
 * failures into the controller's exception types. register forwards the GUID, status and response,
 * and swallows ConnectorWebRequestNotSupportedException at trace level, so the request still
 * answers 200. confirmRegistration parses a flat JSON object, takes the token and coreServerId
 * from it, and converts a cache state failure into IllegalAccessException (401) and other runtime
 * errors into WebGeneralFailureException (500).
 */
package com.branovia.es.communication;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.es.VLinkNetworkEventListener;
import com.branovia.es.connector.channel.VlinkStatus;
import com.branovia.es.exceptions.ServerCacheMapStateException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VlinkRegistrationService {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private static final String ACCESS_TOKEN_PARAM =  "accessToken";
	private static final String CORE_SERVER_ID_PARAM = "coreServerId";
	@Autowired
	private VLinkNetworkEventListener networkEventListener;
	

	public void register(String vlinkGuid, VlinkStatus status,
			HttpServletResponse response) throws IllegalAccessException {
		try {
			networkEventListener.onRegistrationWithStatusReceived(vlinkGuid, status, response);
		} catch (ConnectorWebRequestNotSupportedException e) {
			logger.trace(e.getLocalizedMessage());
		} catch (RuntimeException e){
			logger.error("general failure", e);
			throw new WebGeneralFailureException("general failure", e);
		}
	}
	
	public void confirmRegistration(String confirmationParams,
			String ip, String vlinkGuid, String accessToken) throws IllegalAccessException {
			// Parsing runs outside the try, so an invalid body raises IllegalArgumentException
			// straight to the 400 handler instead of being wrapped as a general failure.
			Map<String, String> paramsMap = parseConfirmationParamsJson(confirmationParams);
		
			try {
				accessToken = overrideAccessTokenIfProvidedInMap(paramsMap, accessToken);
				// A body without a coreServerId key passes null to the listener.
				networkEventListener.onConfirmationReceived(vlinkGuid, accessToken, paramsMap.get(CORE_SERVER_ID_PARAM), ip);
				logger.debug("Registration confirmation succeeded");
			} catch (ServerCacheMapStateException e) {
				logger.error("Registration confirmation failed");
				throw new IllegalAccessException(e.getLocalizedMessage());
			} catch (RuntimeException e){
				logger.error("general failure", e);
				throw new WebGeneralFailureException("general failure", e);
			}
	}
	
	/**
	 * The map value is used only when the given token is blank; for example, a header token "T"
	 * and a body accessToken "U" keep "T".
	 */
	private String overrideAccessTokenIfProvidedInMap(Map<String, String> paramsMap, String accessToken) {
		if (StringUtils.isBlank(accessToken)) {
			accessToken = paramsMap.get(ACCESS_TOKEN_PARAM);
		}
		return accessToken;
	}

	/**
	 * A new mapper is built on every call. Any IOException from reading, such as a body that is
	 * not a JSON object, is logged and becomes IllegalArgumentException.
	 */
	public Map<String, String> parseConfirmationParamsJson(
			String confirmationParamsStr) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
		try {
			return mapper.readValue(confirmationParamsStr,
					new TypeReference<Map<String, String>>() {
					});
		} catch (IOException e) {
			logger.error("Parsing registration params failed", e);
			throw new IllegalArgumentException("illegal body", e);
		}
	}
}
