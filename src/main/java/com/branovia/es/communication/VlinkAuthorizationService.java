/*
 * Checks that a connector request carries the access token expected for its GUID. isAuthorized
 * finds the GUID in the in-memory server cache, reads the token from the request and compares it
 * with the cached one. Any failure throws IllegalAccessException, which the controller answers
 * with 401. On a mismatch the database record is also read, only to log whether memory and
 * database disagree.
 */
package com.branovia.es.communication;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.spring.SpringBeanContainer;
import com.branovia.model.EndpointServer;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class VlinkAuthorizationService {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	

	/**
	 * An unknown GUID fails before any token is read from the request.
	 */
	public void isAuthorized(String vlinkGuid,
			HttpServletRequest request) throws IllegalAccessException {
		BaseVlinkState requestedServer = CacheHelper.getInstance().getServerCacheMap()
				.getServerByConnectorGuid(vlinkGuid);
		if (requestedServer == null) {
			if (logger.isInfoEnabled())
				logger.info(
						"Couldn't find suitable connector using this GUID ({}), registration will be required",
						vlinkGuid);
			throw new IllegalAccessException(
					"Wrong credentials: access is not authorized");
		}
		String receivedToken = getAccessToken(request);
		validateAccessToken(receivedToken, requestedServer);
	}

	public void validateAccessToken(String receivedToken,
			BaseVlinkState server) throws IllegalAccessException {
		
		String vlinkGuid =  server.getAllIds().getVlinkGuid();
		assertEqualAccessTokens(vlinkGuid, receivedToken, server.getAccessToken());
	}

	/**
	 * Exact, case-sensitive match. A null received token never matches, even when the expected
	 * token is also null.
	 */
	public void assertEqualAccessTokens(String vlinkGiud, String receivedToken, String expectedToken) throws IllegalAccessException {
		if (receivedToken != null && receivedToken.equals(expectedToken))
		{
			return; 
		}
		
		// The database lookup only adds a log line; whatever it finds, the method still throws
		// below.
		EndpointServerService endpointServerService = SpringBeanContainer
				.getInstance().getEndpointServerService();
		EndpointServer endpointServer = endpointServerService
				.readByConnectorGuid(vlinkGiud);
		
		if (endpointServer != null) {
			if (!Objects.equals(endpointServer.getConnectorToken(), receivedToken)) {
				logger.warn("Database and memory are not synched about the access token");
			}
		} else {
			logger.warn("No matching server for vlink-giud {}", vlinkGiud);
		}

		throw new IllegalAccessException("wrong credentials: access is not authorized");
	}


	/**
	 * A non-blank X-Access-Token header wins; otherwise the accessToken parameter is used. If both
	 * are blank (null, empty or whitespace) it throws IllegalArgumentException. processStatus and
	 * confirmRegistration let that reach the 400 handler, while uploadFile wraps it as a general
	 * failure (500).
	 */
	public String getAccessToken(HttpServletRequest request) {
		String accessToken = request.getHeader("X-Access-Token");
		if (!StringUtils.isBlank(accessToken)) {
			return accessToken;
		}
		
		accessToken = request.getParameter("accessToken");
		if (StringUtils.isBlank(accessToken)) {
			throw new IllegalArgumentException("no access token provided");
		}
		return accessToken;
	}
}
