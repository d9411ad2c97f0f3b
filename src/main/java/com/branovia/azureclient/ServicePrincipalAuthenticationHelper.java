/*
 * Obtains Azure AD access tokens for the management API with the OAuth2 client-credentials grant
 * and caches the latest one. ensureAndGetToken reuses the cached token until it is absent or
 * within 30 seconds of expiry. It then posts a form to the tenant's token endpoint on the supplied
 * executor and blocks for the result. Network and parse failures go through the exception
 * translator; other failures are rethrown unchecked.
 */
package com.branovia.azureclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.adal4j.AuthenticationException;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicePrincipalAuthenticationHelper implements AzureRestAuthenticationHelper {
	private static final Logger logger = LoggerFactory.getLogger(ServicePrincipalAuthenticationHelper.class);
	private static final String AZURE_API_RESOURCE_URI = "https://management.azure.com/";
	/**
	 * Refresh margin: a token with less life left than this is replaced before use.
	 */
	private static final long MIN_VALID_REQUIRED_MILLIS = 30000L; //30 seconds

	private final String tenantIdOrAdDomain;
	private final ClientCredential credentials;
	private final ExecutorService executorService;
	/**
	 * Where Azure AD is reached; the token endpoint is {loginUrl}/{tenant}/oauth2/token.
	 */
	private final String loginUrl;
	/**
	 * Null until the first successful request, and replaced only by a non-null result, so a failed
	 * refresh leaves the old one in place.
	 */
	private AuthenticationResult lastValidAuthenticationResult;

	public ServicePrincipalAuthenticationHelper(String tenantIdOrAdDomain, String clientId, String clientSecret,
												ExecutorService executorService) {
		this(tenantIdOrAdDomain, clientId, clientSecret, executorService, "https://login.windows.net");
	}

	public ServicePrincipalAuthenticationHelper(String tenantIdOrAdDomain, String clientId, String clientSecret,
												ExecutorService executorService, String loginUrl) {
		this.tenantIdOrAdDomain = tenantIdOrAdDomain;
		credentials = new ClientCredential(clientId, clientSecret);
		this.executorService = executorService;
		this.loginUrl = loginUrl.replaceAll("/+$", "");
	}

	@Override
	public String ensureAndGetToken() {
		if(!haveToken() || isTokenExpiredOrClose()) {
			obtainNewToken();
		}
		return lastValidAuthenticationResult.getAccessToken();
	}

	private void obtainNewToken() {
		logger.info("Obtaining new Azure REST API token");
		// The client credentials grant, asked of the configured login URL as it stands (adal4j
		// would always turn it into https). The resource matches the REST base URL, so the token
		// is accepted there.
		Future<AuthenticationResult> future = executorService.submit(this::requestToken);
		updateTokenFromFuture(future);
	}

	private AuthenticationResult requestToken() throws IOException, InterruptedException {
		// Every form value is URL-encoded; the resource is the management URL, the same as the
		// REST helper's default base.
		String form = "grant_type=client_credentials&client_id=" + encode(credentials.getClientId()) + "&client_secret="
				+ encode(credentials.getClientSecret()) + "&resource=" + encode(AZURE_API_RESOURCE_URI);
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
						URI.create(loginUrl + "/" + encode(tenantIdOrAdDomain) + "/oauth2/token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
		JsonNode reply = new ObjectMapper().readTree(response.body());
		// Replies that are not 200, or that lack access_token, fail with the server's
		// error_description, or with the raw body when that is missing. A body that is not JSON
		// fails earlier, in readTree, as an IOException.
		if (response.statusCode() != 200 || !reply.hasNonNull("access_token")) {
			throw new AuthenticationException(reply.path("error_description").asText(response.body()));
		}
		// expires_in is taken as the lifetime in seconds, 3600 when absent; the token type
		// defaults to Bearer.
		return new AuthenticationResult(reply.path("token_type").asText("Bearer"), reply.get("access_token").asText(), null,
				reply.path("expires_in").asLong(3600), null, null, false);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private void updateTokenFromFuture(Future<AuthenticationResult> future) {
		AuthenticationResult result = getFromFuture(future);
		if(result==null) {
			throw new RuntimeException("Authentication result was null");
		}
		else {
			lastValidAuthenticationResult = result;
			logger.info("Successfully obtained Azure REST API token");
		}
	}

	private boolean haveToken() {
		return lastValidAuthenticationResult!=null;
	}

	private boolean isTokenExpiredOrClose() {
		long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		Date minExpirationDate = new Date(currentTimeMillis + MIN_VALID_REQUIRED_MILLIS);
		// Example: a token with expires_in 3600 fetched at time 0 is refreshed by calls made after
		// about 3570 seconds.
		return lastValidAuthenticationResult.getExpiresOnDate().before(minExpirationDate);
	}
	/**
	 * Blocks the calling thread until the executor finishes the request. IOException causes are
	 * mapped to Azure API exceptions. Interruption and any other cause, such as
	 * AuthenticationException, are wrapped in a RuntimeException.
	 */
	private static <T> T getFromFuture(Future<T> future) {
		try {
			return future.get();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof IOException) {
				throw HttpExceptionTranslator.toAzureApiException((IOException) cause);
			} else {
				throw new RuntimeException(e);
			}
		}
	}
}
