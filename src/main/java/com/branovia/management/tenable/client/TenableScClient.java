/*
 * Wraps the Tenable.sc REST API for the rest of the program. setup must run first: it sets the
 * base URL ending in "rest", the API key header, optional proxy settings and the retry limit on
 * the shared HTTP client. get and postPageable then send requests and hand each successful body to
 * an ITenableScResponseHandler, whose onSuccess return value decides whether to keep going. The
 * public post methods fill JSON body templates by replacing %...% placeholder tokens, then
 * delegate to postPageable, which also fills the page offsets. A failure counter that resets on
 * success ends a call after maxRetries consecutive failures and reports them through onError.
 */
package com.branovia.management.tenable.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.management.tenable.entities.ITenableScResponseHandler;
import com.branovia.management.tenable.entities.TenableScConfig;
import com.branovia.management.tenable.entities.TenableScGenericResponseDto;
import com.branovia.management.tenable.entities.TenableScSimpleDto;
import com.branovia.management.tenable.entities.TenableScSimpleResponseDto;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.AuthenticationScheme;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, so host and maxRetries set by one
 * caller's setup are not shared with other instances.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TenableScClient {

    /**
     * Used as the prefix of every log line and exception message here.
     */
    public static final String CLIENT_NAME = "Tenable.sc";

    /**
     * Appended to the configured host URL in setup, so every request path starts with the "rest"
     * segment.
     */
    private static final String REST_URL = "rest";

    private static final String REST_ANALYSIS_URL = "/analysis";
    /**
     * The fields parameter limits each returned item to id and name, which is all getSimpleDtos
     * reads into TenableScSimpleDto.
     */
    private static final String PLUGINS_FAMILIES_URL = "/pluginFamily?fields=id,name";
    private static final String REPOSITORIES_URL = "/repository?fields=id,name";

    /**
     * Placeholder tokens are swapped with String.replace, which replaces every occurrence and
     * inserts the value verbatim. Values must therefore already be valid inside a JSON string.
     */
    private static final String OFFSET_START = "%OFFSET_START%";
    private static final String OFFSET_END = "%OFFSET_END%";
    private static final String SORT_FIELD = "%SORT_FIELD%";
    private static final String IP_FILTER = "%IP_FILTER%";
    private static final String DNS_FILTER = "%DNS_FILTER%";
    private static final String PLUGIN_ID_FILTER = "%PID_FILTER%";
    private static final String REPO_FILTER = "%REPO_FILTER%";
    private static final String LAST_SEEN_FILTER = "%LAST_SEEN%";

    /**
     * Number of consecutive failed attempts allowed per call. setup sets it to at least 1.
     */
    private int maxRetries;

    /**
     * Base URL ending in "rest". It stays null until setup runs, and every request path is
     * appended to it.
     */
    private String host;


    private final Logger logger = LoggerFactory.getLogger(TenableScClient.class);
    /**
     * Unknown JSON properties are ignored, so the response DTOs only need the fields they read.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Configured once in setup with the headers, TLS settings and proxy. Every request goes
     * through it.
     */
    @Autowired
    private BranoviaHttpClient httpClient;


    // request body templates
    private static final String ASSETS_BODY =
            "{\"startOffset\":" + OFFSET_START + "," +
            "\"endOffset\":" + OFFSET_END + "," +
            "\"sortField\":\"" + SORT_FIELD + "\"," +
            "\"sourceType\":\"cumulative\"," +
            "\"sortDir\":\"desc\"," +
            "\"type\":\"vuln\"," +
            "\"query\":{\"name\":\"\",\"status\":-1,\"type\":\"vuln\",\"tool\":\"sumip\",\"vulnTool\":\"sumip\"," +
            "\"filters\":[";
    /**
     * Closes the filters array and the query object. Templates that use it add one more "}" to
     * close the outer body.
     */
    private static final String END_OF_QUERY = "]}";

    /**
     * Complete body with an empty filters array, used for a full asset listing sorted descending
     * by the chosen field.
     */
    private static final String ALL_ASSETS_BODY =
            "{\"startOffset\":" + OFFSET_START + "," +
            "\"endOffset\":" + OFFSET_END + "," +
            "\"sortField\":\"" + SORT_FIELD + "\"," +
            "\"sourceType\":\"cumulative\"," +
            "\"sortDir\":\"desc\"," +
            "\"type\":\"vuln\"," +
            "\"query\":{\"name\":\"\",\"status\":-1,\"type\":\"vuln\",\"tool\":\"sumip\",\"vulnTool\":\"sumip\"," +
            "\"filters\":[]}}";

    /**
     * The lastSeen filter value is "0:" followed by the day count from postPageableAssets. For
     * example, 30 days gives "0:30".
     */
    private static final String LAST_SEEN_ASSETS_BODY =
            "{\"startOffset\":" + OFFSET_START + "," +
            "\"endOffset\":" + OFFSET_END + "," +
            "\"sortField\":\"" + SORT_FIELD + "\"," +
            "\"sourceType\":\"cumulative\"," +
            "\"sortDir\":\"desc\"," +
            "\"type\":\"vuln\"," +
            "\"query\":{\"name\":\"\",\"status\":-1,\"type\":\"vuln\",\"tool\":\"sumip\",\"vulnTool\":\"sumip\"," +
            "\"filters\":[" +
                "{\"id\": \"lastSeen\",\"filterName\": \"lastSeen\",\"operator\": \"=\",\"value\": \"0:" + LAST_SEEN_FILTER + "\"}" +
            "]}}";

    /**
     * Leaves the filters array open after the ip and dnsName filters, so more filters could be
     * appended before closing it.
     */
    private static final String SPECIFIC_ASSET_BODY_PREFIX =
            "{\"startOffset\":" + OFFSET_START + "," +
            "\"endOffset\":" + OFFSET_END + "," +
            "\"sortField\":\"" + SORT_FIELD + "\"," +
            "\"sourceType\":\"cumulative\"," +
            "\"sortDir\":\"desc\"," +
            "\"type\":\"vuln\"," +
            "\"query\":{\"name\":\"\",\"status\":-1,\"type\":\"vuln\",\"tool\":\"sumip\",\"vulnTool\":\"sumip\"," +
            "\"filters\":[" +
            "{\"id\":\"ip\",\"filterName\":\"ip\",\"operator\":\"=\",\"value\":\"" + IP_FILTER + "\"}," +
            "{\"id\":\"dnsName\",\"filterName\":\"dnsName\",\"operator\":\"=\",\"value\":\"" + DNS_FILTER + "\"}";
    private static final String SPECIFIC_ASSET_BODY = SPECIFIC_ASSET_BODY_PREFIX + END_OF_QUERY + "}";


    /**
     * The repository filter value is an array holding one object whose id is the repository
     * placeholder. This differs from the plain string value of the ip filter.
     */
    private static final String PLUGINS_BODY =
            "{\"startOffset\":" + OFFSET_START + "," +
            "\"endOffset\":" + OFFSET_END + "," +
            "\"sortField\":\"" + SORT_FIELD + "\"," +
            "\"sourceType\":\"cumulative\"," +
            "\"sortDir\":\"desc\"," +
            "\"type\":\"vuln\"," +
            "\"query\":{\"name\":\"\",\"status\":-1,\"type\":\"vuln\",\"tool\":\"listvuln\",\"vulnTool\":\"listvuln\"," +
            "\"filters\":[" +
            "{\"id\":\"ip\",\"filterName\":\"ip\",\"operator\":\"=\",\"value\":\"" + IP_FILTER + "\"}," +
            "{\"id\":\"repository\",\"filterName\":\"repository\",\"operator\":\"=\",\"value\":[{\"id\":\""
                            + REPO_FILTER + "\"}]}]}}";

    /**
     * Incomplete JSON on its own, because the filters array is left open. It is only used through
     * the two templates below, which append one more filter and close the body.
     */
    private static final String PLUGINS_DETAILS_BODY =
            "{\"startOffset\":" + OFFSET_START + "," +
            "\"endOffset\":" + OFFSET_END + "," +
            "\"sortField\":\"" + SORT_FIELD + "\"," +
            "\"sourceType\":\"cumulative\"," +
            "\"sortDir\":\"desc\"," +
            "\"type\":\"vuln\"," +
            "\"query\":{\"name\":\"\",\"status\":-1,\"type\":\"vuln\",\"tool\":\"vulndetails\",\"vulnTool\":\"vulndetails\"," +
                "\"filters\":[{\"id\":\"repository\",\"filterName\":\"repository\",\"operator\":\"=\",\"value\":[{\"id\":\""
                    + REPO_FILTER + "\"}]}," +
            "{\"id\":\"ip\",\"filterName\":\"ip\",\"operator\":\"=\",\"value\":\"" + IP_FILTER + "\"}";


    /**
     * The pluginID value is a comma-joined list. For example, ids ["19506", "10180"] become
     * "19506,10180".
     */
    private static final String ALL_PLUGINS_DETAILS_BODY = PLUGINS_DETAILS_BODY +
            ",{\"id\":\"pluginID\",\"filterName\":\"pluginID\",\"operator\":\"=\",\"value\":\"" + PLUGIN_ID_FILTER + "\"}" +
            END_OF_QUERY + "}";


    /**
     * Same detail query, narrowed by dnsName instead of by plugin IDs.
     */
    private static final String PLUGINS_DETAILS_BY_EP_BODY = PLUGINS_DETAILS_BODY +
            ",{\"id\":\"dnsName\",\"filterName\":\"dnsName\",\"operator\":\"=\",\"value\":\"" + DNS_FILTER + "\"}" +
            END_OF_QUERY + "}";


    public void setup(TenableScConfig config) {
        String tenableHostUrl = config.getTenableHostUrl();
        // Both null and empty URLs are rejected before anything is configured.
        if (StringUtils.isEmpty(tenableHostUrl)) {
            throw new IllegalArgumentException(CLIENT_NAME + " host URL cannot be empty");
        }
        // A URL with or without a trailing slash both end up with exactly one "/" before "rest".
        if (tenableHostUrl.endsWith("/")) {
            host = tenableHostUrl + REST_URL;
        } else {
            host = tenableHostUrl + "/" + REST_URL;
        }

        // The scheme is NONE because the API keys are sent in the x-apikey header rather than
        // through HTTP authentication. Certificate trust follows the config flag.
        HttpClientAuthentication authentication = new HttpClientAuthentication(null, null)
                .setScheme(AuthenticationScheme.NONE)
                .setSecuredConnection(true)
                .setTrustAllCertificates(config.isTenableTrustAllCerts());

        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept", "application/json, text/csv");
        requestHeaders.put("User-Agent", "Integration/1.0 (JetPatch; JetPatch; Build/1.0)");
        // API key authentication header
        requestHeaders.put("x-apikey", "accessKey=" + config.getTenableApiKey() +
                ";secretKey=" + config.getTenableSecretKey());
        // The keys are copied into the header map and then cleared from the config object, so
        // setup reads them from the config only once.
        config.setTenableApiKey(null);
        config.setTenableSecretKey(null);

        HttpClientConfigurations clientConfigurations = new HttpClientConfigurations()
                .setAuthentication(authentication)
                .setRequestHeaders(requestHeaders);

        if (config.isProxyEnabled()) {
            HttpProxyConfigurations proxyConfigurations = new HttpProxyConfigurations()
                    .setHostname(config.getProxyHost())
                    .setPort(config.getProxyPort());

            // Enabling the proxy with a configuration that reports itself empty fails setup,
            // instead of leaving the client to connect without the proxy.
            if (proxyConfigurations.isEmpty()) {
                throw new IllegalArgumentException("Proxy is enabled for " + CLIENT_NAME +
                        ", however its configuration is wrong. " +
                        "Host: " + proxyConfigurations.getHostname() +
                        ", port: " + proxyConfigurations.getPort());
            }

            // Proxy credentials are set on the authentication object obtained from the proxy
            // configuration after the emptiness check.
            HttpClientAuthentication proxyAuthentication = proxyConfigurations.getProxyAuthentication();
            proxyAuthentication.setUserName(config.getProxyUsername());
            proxyAuthentication.setPassword(config.getProxyPassword());

            clientConfigurations.setProxyConfigurations(proxyConfigurations);

            // As with the API keys, the proxy credentials are cleared from the config once they
            // have been copied.
            config.setProxyUsername(null);
            config.setProxyPassword(null);
        }

        httpClient.setup(clientConfigurations);
        // A configured value of 0 or below becomes 1, so each call allows at least one attempt.
        // For example, 0 gives one try and 3 gives up to three consecutive failures.
        maxRetries = Math.max(1, config.getTenableMaxRetries());
    }


    /**
     * Repeats a GET on the same URL while onSuccess returns true; there is no paging here. Each
     * 200 reply resets the failure count. A non-200 reply or an IOException increments it, and
     * reaching maxRetries logs the failure, calls onError and ends the loop without throwing.
     */
    public void get(final String url, final String errLogStr, final ITenableScResponseHandler callback)
            throws BranoviaException {
        boolean shouldContinue = true;
        int retries = 0;
        IOException ioException = null;
        BranoviaHttpResponse<String> response = null;

        while (shouldContinue) {
            try {
                // No query parameters are passed separately, so any parameters must already be in
                // url.
                response = httpClient.get(host + url,
                        new NameValuePair[0]);
                if (response.getStatusCode() == HttpStatus.SC_OK) {
                    shouldContinue = callback.onSuccess(response.getBody());
                    retries = 0;
                    // Clearing the exception after a success means a later run of bad status codes
                    // is logged with its status, not with an old exception.
                    ioException = null;
                } else {
                    // unexpected response code - going to retry
                    ++retries;
                }
            } catch(IOException e) {
                // IOException - retry
                ++retries;
                ioException = e;
            }
            // Equality is enough because retries grows by one from 0 and maxRetries is at least 1
            // after setup.
            if (retries == maxRetries) {
                shouldContinue = false;
                // ioException stays set after any IOException since the last success, so this
                // branch wins even if the final attempt returned a bad status. Otherwise response
                // holds the last non-200 reply.
                if (ioException != null) {
                    logger.error("{}: IOException during API call '{}' after {} retries",
                            CLIENT_NAME, errLogStr, maxRetries, ioException);
                } else {
                    logger.error("{}: response status code = {} during API call '{}' after {} retries",
                            CLIENT_NAME, response.getStatusCode(), errLogStr, maxRetries);
                    logInnerErr(response.getBody());
                }
                // Called once, after logging, as the final step of a failed call; the method
                // itself returns normally.
                callback.onError();
            }
        }
    }


    /**
     * Makes one GET and returns the parsed list; on failure the list is empty.
     */
    public List<TenableScSimpleDto> getPluginsFamilies() throws BranoviaException {
        return getSimpleDtos(PLUGINS_FAMILIES_URL, "get plugins families");
    }


    public List<TenableScSimpleDto> getAssetsRepositories() throws BranoviaException {
        return getSimpleDtos(REPOSITORIES_URL, "get assets repositories");
    }


    /**
     * onSuccess returns false, so the first 200 reply ends the loop. If that body cannot be
     * parsed, the error is logged and an empty list is returned. onError does nothing, so
     * exhausted retries also yield an empty list rather than an exception.
     */
    private List<TenableScSimpleDto> getSimpleDtos(final String url, final String errLogStr) throws BranoviaException {
        List<TenableScSimpleDto> simpleDtos = new LinkedList<>();
        get(url, errLogStr, new ITenableScResponseHandler() {
            @Override
            public boolean onSuccess(String response) {
                try {
                    TenableScSimpleResponseDto resp = objectMapper.readValue(response,
                            TenableScSimpleResponseDto.class);
                    // The list is filled from inside the anonymous handler, which is why it is
                    // created before the call and returned afterwards.
                    simpleDtos.addAll(resp.getSimpleDtos());
                } catch (IOException e) {
                    logger.error("{}: Cannot parse plugin families from string '{}'", CLIENT_NAME, response);
                }
                return false;
            }

            @Override
            public void onError() {}
        });
        return simpleDtos;
    }


    /**
     * Pages through a POST endpoint. The body must still contain both offset placeholders, and
     * each page is sent with the current window. After a 200 reply the window moves by pageSize;
     * for example, pageSize 100 sends 0–100, then 100–200. A failed page is resent with the same
     * offsets until maxRetries consecutive failures, then onError is called.
     */
    public void postPageable(final String url, final String body,
                             final String errLogStr, final int pageSize,
                             final ITenableScResponseHandler callback)
            throws BranoviaException {
        // Checked before any request, so a body whose offsets were already filled is rejected with
        // IllegalArgumentException.
        int offsetStartInd = body.indexOf(OFFSET_START);
        if (offsetStartInd == -1) {
            throw new IllegalArgumentException(CLIENT_NAME + ": request's body should contain offset start template");
        }
        int offsetEndInd = body.indexOf(OFFSET_END);
        if (offsetEndInd == -1) {
            throw new IllegalArgumentException(CLIENT_NAME + ": request's body should contain offset end template");
        }

        int start = 0;
        int end = pageSize;

        boolean shouldContinue = true;
        int retries = 0;
        BranoviaHttpResponse<String> response = null;
        IOException ioException = null;
        while (shouldContinue) {
            // The template itself is never modified, so each iteration fills the offsets fresh
            // from the original body.
            String curBody = body.replace(OFFSET_START, Integer.toString(start))
                    .replace(OFFSET_END, Integer.toString(end));
            try {
                response = httpClient.post(host + url, curBody);
                if (response.getStatusCode() == HttpStatus.SC_OK) {
                    shouldContinue = callback.onSuccess(response.getBody());
                    retries = 0;
                    // The window advances only after a successful page, so a retried page never
                    // skips data.
                    start = end;
                    end = start + pageSize;
                    ioException = null;
                } else {
                    // unexpected response code - going to retry
                    ++retries;
                }
            } catch(IOException e) {
                // IOException - retry
                ++retries;
                ioException = e;
            }
            // Same end condition and logging as in get. A success resets the count, so only
            // consecutive failures reach the limit.
            if (retries == maxRetries) {
                shouldContinue = false;
                if (ioException != null) {
                    logger.error("{}: IOException during API call '{}' after {} retries",
                            CLIENT_NAME, errLogStr, maxRetries, ioException);
                } else {
                    logger.error("{}: response status code = {} during API call '{}' after {} retries",
                            CLIENT_NAME, response.getStatusCode(), errLogStr, maxRetries);
                    logInnerErr(response.getBody());
                }
                callback.onError();
            }
        }
    }


    /**
     * Tries to read warnings and an error code from a failed reply and logs them. An error code of
     * 0 is treated as no error. A body that is not parseable JSON is logged as it is.
     */
    private void logInnerErr(String response) {
        try {
            TenableScGenericResponseDto resp = objectMapper.readValue(response, TenableScGenericResponseDto.class);
            List<String> warnings = resp.getWarnings();
            if (warnings != null && !warnings.isEmpty()) {
                logger.warn("{}: warnings during API call:\n{}",
                        CLIENT_NAME,
                        String.join("\n", warnings));
            }
            if (resp.getErrorCode() != 0) {
                logger.error("{}: error #{} during API call:\n{}",
                        CLIENT_NAME,
                        resp.getErrorCode(),
                        resp.getErrorMsg());
            }
        } catch (IOException ignore) {
            logger.error("{}: Cannot parse inner error for response:\n{}", CLIENT_NAME, response);
        }
    }


    public void postPageableAssets(String sortColumn, final int pageSize, final long partialScanBeforeDays,
                                   final ITenableScResponseHandler callback) throws BranoviaException {
        // A positive day count selects the lastSeen-filtered template; 0 or a negative value lists
        // all assets. For example, 7 gives a filter value of "0:7".
        String body = partialScanBeforeDays > 0 ? LAST_SEEN_ASSETS_BODY.replace(LAST_SEEN_FILTER, Long.toString(partialScanBeforeDays)) : ALL_ASSETS_BODY;
        body = body.replace(SORT_FIELD, sortColumn);
        postPageable(REST_ANALYSIS_URL, body, "get assets", pageSize, callback);
    }

    public void postPageablePlugins(String sortColumn, String ip, String currentRepo,
                                   final int pageSize, final ITenableScResponseHandler callback) throws BranoviaException {
        // The IP and repository id go into separate filters, so the plugin listing is limited to
        // one address in one repository.
        String body = PLUGINS_BODY.replace(SORT_FIELD, sortColumn)
                .replace(IP_FILTER, ip).replace(REPO_FILTER, currentRepo);
        postPageable(REST_ANALYSIS_URL, body, "get plugins for " + ip, pageSize, callback);
    }

    public void postPluginsDetails(String sortColumn, List<String> ids, String ip, String currentRepo,
                                   final int pageSize, final ITenableScResponseHandler callback) throws BranoviaException {
        // The plugin IDs from ids are placed in one pluginID filter alongside the ip and
        // repository filters.
        String body = ALL_PLUGINS_DETAILS_BODY.replace(SORT_FIELD, sortColumn)
                .replace(PLUGIN_ID_FILTER, String.join(",", ids))
                .replace(IP_FILTER, ip).replace(REPO_FILTER, currentRepo);
        postPageable(REST_ANALYSIS_URL, body, "get plugins details", pageSize, callback);
    }


    public void postFullPageableAsset(String ip, String dnsName, String sortColumn,
                                      final int pageSize, final ITenableScResponseHandler callback)
            throws BranoviaException {
        // The IP and DNS name are filled before the sort field. Each placeholder occurs once in
        // this template.
        String body = SPECIFIC_ASSET_BODY
                .replace(IP_FILTER, ip)
                .replace(DNS_FILTER, dnsName)
                .replace(SORT_FIELD,sortColumn);
        postPageable(REST_ANALYSIS_URL, body,
                "get asset, IP='" + ip + "','DNS='" + dnsName + "'", pageSize, callback);
    }

    public void postFullPluginsDetails(String ip, String dnsName, String currentRepo, String sortColumn,
                                      final int pageSize, final ITenableScResponseHandler callback)
            throws BranoviaException {
        // Uses the dnsName variant of the detail template, so no plugin IDs are needed. Results
        // are narrowed by host name, IP and repository.
        String body = PLUGINS_DETAILS_BY_EP_BODY
                .replace(DNS_FILTER, dnsName)
                .replace(IP_FILTER, ip)
                .replace(REPO_FILTER, currentRepo)
                .replace(SORT_FIELD, sortColumn);
        postPageable(REST_ANALYSIS_URL, body, "get plugins details", pageSize, callback);
    }

}
