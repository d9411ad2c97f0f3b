package com.branovia.azureclient;

import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtains management API tokens with client credentials and caches the last one until it nears
 * expiry.
 */
public class ServicePrincipalAuthenticationHelper implements AzureRestAuthenticationHelper {
	private static final Logger logger = LoggerFactory.getLogger(ServicePrincipalAuthenticationHelper.class);
	private static final String AZURE_API_RESOURCE_URI = "https://management.azure.com/";
	/**
	 * This margin ensures a token about to lapse mid-request is replaced first. A token expiring
	 * in 20 s is renewed, while one expiring in 40 s is reused.
	 */
	private static final long MIN_VALID_REQUIRED_MILLIS = 30000L; //30 seconds

	private final String tenantIdOrAdDomain;
	private final ClientCredential credentials;
	/**
	 * Package-private and non-final so code in this package can substitute the factory.
	 */
	AuthenticationContextFactory authenticationContextFactory;
	private AuthenticationResult lastValidAuthenticationResult;

	public ServicePrincipalAuthenticationHelper(String tenantIdOrAdDomain, String clientId, String clientSecret,
												ExecutorService executorService) {
		this.tenantIdOrAdDomain = tenantIdOrAdDomain;
		credentials = new ClientCredential(clientId, clientSecret);
		this.authenticationContextFactory = new TenantIdAuthenticationContextFactory(executorService);
	}

	@Override
	public String ensureAndGetToken() {
		// haveToken must be tested first because isTokenExpiredOrClose dereferences the cached
		// result.
		if(!haveToken() || isTokenExpiredOrClose()) {
			obtainNewToken();
		}
		return lastValidAuthenticationResult.getAccessToken();
	}

	private void obtainNewToken() {
		logger.info("Obtaining new Azure REST API token");
		AuthenticationContext context = authenticationContextFactory.createAuthenticationContext(tenantIdOrAdDomain);
		// The resource matches the REST base URL, so the token is accepted there. With a null
		// callback, the result is only available through the future.
		Future<AuthenticationResult> future = context.acquireToken(AZURE_API_RESOURCE_URI, credentials, null);
		updateTokenFromFuture(future);
	}

	private void updateTokenFromFuture(Future<AuthenticationResult> future) {
		AuthenticationResult result = getFromFuture(future);
		// A null result throws and leaves the previously cached token in place.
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
		return lastValidAuthenticationResult.getExpiresOnDate().before(minExpirationDate);
	}
	/**
	 * Blocks until the token request completes. An IOException cause is translated like HTTP
	 * failures; other causes and interruption are wrapped unchecked.
	 */
	private static <T> T getFromFuture(Future<T> future) {
		try {
			T t = future.get();
			return t;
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

	interface AuthenticationContextFactory {
		AuthenticationContext createAuthenticationContext(String tenantIdOrAdDomain);
	}

	static class TenantIdAuthenticationContextFactory implements AuthenticationContextFactory{
		private final ExecutorService executorService;

		public TenantIdAuthenticationContextFactory(ExecutorService executorService) {
			this.executorService = executorService;
		}

		@Override
		public AuthenticationContext createAuthenticationContext(String tenantIdOrAdDomain) {
			try {
				// The authority is the login endpoint plus the tenant, and false turns off
				// authority validation.
				return new AuthenticationContext("https://login.windows.net/" + tenantIdOrAdDomain, false,
                            executorService);
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
