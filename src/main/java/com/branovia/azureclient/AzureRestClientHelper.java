/*
 * Sends authenticated JSON requests to the Azure management REST API through a supplied Apache
 * HTTP client and returns response bodies as strings. All four public verbs build a request from
 * baseUri plus a relative path and share one pipeline. That pipeline gets a bearer token from the
 * authentication helper, attaches headers and an optional body, executes the request, reads the
 * whole body, then fails on any non-2xx status. I/O failures become Azure API exceptions, and the
 * HTTP client is closed along with this helper.
 */
package com.branovia.azureclient;

import com.branovia.azureclient.exceptions.AzureApiException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureRestClientHelper implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(AzureRestClientHelper.class);
	private static final String AZURE_API_RESOURCE_URI = "https://management.azure.com/";

	private final AzureRestAuthenticationHelper authHelper;
	private final CloseableHttpClient httpClient;
	private final String baseUri;
	/**
	 * Uses the public management endpoint as the base URI.
	 */
	public AzureRestClientHelper(CloseableHttpClient httpClient, AzureRestAuthenticationHelper authHelper) {
		this(httpClient, authHelper, AZURE_API_RESOURCE_URI);
	}

	/**
	 * baseUri: where the Azure management API is reached (ends with "/").
	 */
	public AzureRestClientHelper(CloseableHttpClient httpClient, AzureRestAuthenticationHelper authHelper, String baseUri) {
		this.httpClient = httpClient;
		this.authHelper = authHelper;
		this.baseUri = baseUri;
	}

	public String doAzurePost(String path, String body) {
		return doAzureRequest(new HttpPost(toFullUrl(path)), body);
	}

	public String doAzurePut(String path, String body) {
		return doAzureRequest(new HttpPut(toFullUrl(path)), body);
	}

	public String doAzureDelete(String path) {
		return doAzureRequest(new HttpDelete(toFullUrl(path)), null);
	}

	public String doAzureGet(String path) {
		return doAzureRequest(new HttpGet(toFullUrl(path)), null);
	}

	private URI toFullUrl(String path) {
		try {
			return new URI(baseUri + path);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	private String doAzureRequest(HttpRequestBase request, String body) {
		// The token is fetched before the try, so authentication failures do not pass through the
		// exception translator below.
		String accessToken = authHelper.ensureAndGetToken(); // Always - takes care of refreshing the token if needed
		try {
			logger.debug("{} {}", request.getMethod() , request.getURI().getPath());

			request.setHeader("Authorization","Bearer " + accessToken);
			// Only POST and PUT requests carry an entity; a null body sends no entity and no
			// Content-Type header.
			if(body!=null && request instanceof HttpEntityEnclosingRequestBase == true) {
				request.setHeader("Content-Type", "application/json");
				HttpEntityEnclosingRequestBase requestWithEntity = (HttpEntityEnclosingRequestBase) request;
				requestWithEntity.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
			}

			return readResponse(request);
		}
		catch (IOException e) {
			throw HttpExceptionTranslator.toAzureApiException(e);
		}
	}

	private String readResponse(HttpRequestBase request) throws IOException {
		CloseableHttpResponse response = httpClient.execute(request);
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			String content = null;
			// The body is read before the status check so that a failed call's error text reaches
			// the exception.
			content = getContentFrom(response);
			throwIfFailed(request, statusCode, content);
			return content;
		}
		finally {
			// Closing in finally releases the response even when the status check throws.
			response.close();
		}
	}

	private String getContentFrom(HttpResponse response) throws IOException {
		// A response without an entity yields null rather than an empty string, and callers
		// receive that null.
		if (response.getEntity() == null) {
			return null;
		}
		InputStream contentStream = response.getEntity().getContent();
		try {
			return IOUtils.toString(contentStream, StandardCharsets.UTF_8);
		}
		finally {
			try {
				contentStream.close();
			}
			catch (IOException e) { /* ignore */ }
		}
	}

	private void throwIfFailed(HttpRequestBase request, int statusCode, String responseContent) throws IOException {
		// Any 2xx status, such as 200, 201 or 202, passes; a 404 or 409 throws with the method,
		// URI, status and body.
		boolean success = statusCode>=200 && statusCode < 300;
		if (!success) {
			throw new AzureRestClientException(request.getMethod(), request.getURI(), statusCode, responseContent);
		}
	}

	@Override
	public void close() throws IOException {
		// The helper owns the client passed in, so closing the helper also shuts that client.
		if(httpClient!=null) {
			httpClient.close();
		}
	}
}
