/*
 * Sends each prediction data object as JSON in an HTTP POST to a configured service URL. init
 * reads the URL and, when one is set, configures the shared HTTP client once, with preemptive
 * basic authentication, JSON headers, an optional proxy and no connection reuse. Any setup failure
 * clears the URL. After that, save posts through the client, and a blank URL makes it return at
 * once. Only a 201 Created reply counts as success, and failures are logged but never thrown to
 * the caller.
 */
package com.branovia.pg.prediction.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.pg.prediction.data.dtos.CoreServerIdAware;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.AuthenticationScheme;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PredictionDataRestStorageUtil {

    private Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Null or blank disables sending; init sets it to null when client setup fails.
	 */
	private String url = null;

	private ObjectMapper jsonMapper = new ObjectMapper();

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private BranoviaHttpClient httpClient;

    @PostConstruct
    public void init() {
        this.url = this.branoviaProperties.getPredictionDataCollectionServiceUrl();

        // Without a URL the client is left unconfigured, which is harmless because save returns
        // early too.
        if (!hasUrlSet()) {
            return;
        }

        try {
            // The connection is marked secured here whatever the URL scheme is.
            HttpClientAuthentication authentication = new HttpClientAuthentication(
                    this.branoviaProperties.getPredictionDataServiceUserName(),
                    this.branoviaProperties.getPredictionDataServicePassword())
                    .setScheme(AuthenticationScheme.PREEMPTIVE_BASIC)
                    .setSecuredConnection(true);

            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            requestHeaders.put("Accept", "application/json");

            HttpClientConfigurations clientConfigurations = new HttpClientConfigurations()
                    .setAuthentication(authentication)
                    .setRequestHeaders(requestHeaders);

            if (this.branoviaProperties.isPredictiveDataCollectionProxyEnabled()) {
                HttpProxyConfigurations proxyConfigurations = new HttpProxyConfigurations()
                        .setHostname(this.branoviaProperties.getProxyHost())
                        .setPort(this.branoviaProperties.getProxyPort());

                // The exception is caught below, which nulls the URL and so disables sending
                // instead of failing startup.
                if (proxyConfigurations.isEmpty()) {
                    throw new IllegalArgumentException(
                            "Proxy is enabled for predictive data collection , however its configuration is wrong. Host: " +
                                    proxyConfigurations.getHostname() + ", port: " + proxyConfigurations.getPort()
                    );
                } else {
                    // The proxy credentials are set on the authentication object the proxy
                    // configuration already holds.
                    HttpClientAuthentication proxyAuthentication = proxyConfigurations.getProxyAuthentication();
                    proxyAuthentication.setUserName(this.branoviaProperties.getProxyUsername());
                    proxyAuthentication.setPassword(this.branoviaProperties.getProxyPassword());
                    proxyAuthentication.setScheme(AuthenticationScheme.PREEMPTIVE_BASIC);

                    clientConfigurations.setProxyConfigurations(proxyConfigurations);
                }
            }

            // The reuse strategy always answers false, so every request opens a new connection.
            clientConfigurations.getConnectionConfigurations()
                    .setConnectionReuseStrategy((httpResponse, httpContext) -> false);

            // A URL shorter than six characters makes substring throw, which the catch treats like
            // any other setup failure.
            if (this.url.substring(0, 6).equalsIgnoreCase("https:")) {
                authentication
                        .setSecuredConnection(true);
            }

            httpClient.setup(clientConfigurations);
        } catch (Exception e) {
            log.error("Failed to setup client", e);
            // With the URL cleared, hasUrlSet is false, so every later save returns immediately.
            this.url = null;
        }
	}

	/**
	 * Retries exactly once, and only when the server closed the connection without replying. Any
	 * other error, a non-201 status included, is logged without a retry.
	 */
	public void save(CoreServerIdAware dataDto) {
        if (!hasUrlSet()) {
            return;
        }

        try {
            postData(dataDto);
        } catch (NoHttpResponseException noResponseEx) {
            log.warn("Retrying, NoHttpResponseException: {}", noResponseEx.getMessage());
            try {
                postData(dataDto);
            } catch (Exception e) {
                log.error("Retry failed for send prediction data to remote service", e);
            }
        } catch (Exception e) {
            log.error("Failed to send prediction data to remote service", e);
        }
    }

    private void postData(CoreServerIdAware dataJson) throws IOException {
        BranoviaHttpResponse<String> response = this.httpClient.post(this.url, this.jsonMapper.writeValueAsString(dataJson));

        // Any status but 201, including 200, becomes an IOException, so save handles it like a
        // transport failure.
        if (response.getStatusCode() != HttpStatus.SC_CREATED) {
            throw new IOException("Failed to save data, code: " + response.getStatusCode());
        }
    }

    private boolean hasUrlSet() {
        if (StringUtils.isBlank(this.url)) {
            log.debug("Prediction data service URL is not set");
            return false;
        }

        return true;
    }
}
