/*
 * Talks to a ServiceNow instance over REST to create, find, update and close tickets, add
 * configuration items to change requests and page through CI records. setup (or setResources
 * alone) must run first: it derives every request URL from the configured host and tables and
 * stores them in fields, which stay null until then. Each request method serializes its payload
 * with the shared Jackson mapper, sends it through the injected HTTP client and unwraps the
 * "result" envelope of a success response. On a non-success status the error body is parsed in its
 * place and the status code is passed back to the caller.
 */
package com.branovia.management.servicenow.management.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.servicenow.entities.ServiceNowConfig;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.HttpUtils;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.AuthenticationScheme;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpMethod;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds mutable URL and table state filled in by setResources, so each instance serves the one
 * ServiceNow configuration it was last set up with.
 */
@Component
public class ServiceNowClient {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Table API prefix appended to the host; a table name appended after it gives the collection
     * URL, for example host h and table "incident" give h/api/now/v1/table/incident.
     */
    private static final String TABLE_API_PATH = "/api/now/v1/table/";

    /**
     * Change-management API prefix; the change request, standard template and add-CI URLs are all
     * built on it.
     */
    private static final String CHANGE_REQUEST_API_PATH = "/api/sn_chg_rest/v1/change/";

    /**
     * Host plus TABLE_API_PATH, ending in a slash so that a table name can be concatenated
     * directly.
     */
    private String tableResource;

    /**
     * Table used by the lookup and update methods; setTableName refuses a blank value.
     */
    private String tableName;

    private String ciTableName;

    /**
     * Table that the upload-table create, update and close methods POST to.
     */
    private String uploadTableName;

    /**
     * Key read from a found record to obtain its sys_id in getTicketSysIdByCorrelationId.
     */
    private String sysIdField;

    private String changeRequestApiUrl;

    private String standardTemplateUrl;

    /**
     * Format string with one %s placeholder, which addCisToChangeRequest fills with the change
     * request sys_id.
     */
    private String addCiUrl;

    /**
     * Page size kept as text: it is sent unchanged as sysparm_limit and parsed to an int for the
     * paging arithmetic in getConfigurationItems.
     */
    private String cmdbCiSysparmLimit;

    @Autowired
    private BranoviaHttpClient httpClient;

    @Autowired
    private HttpUtils httpUtils;

    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * The one mapper writes every request body and reads every response body.
     */
    private final ObjectMapper jsonParser = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Validates the configuration and builds the URLs before configuring the HTTP client, so a
     * failed validation leaves the client untouched.
     */
    public void setup(final ServiceNowConfig config, final String clientName) throws BranoviaException {
        if (logger.isDebugEnabled()) {
            logger.debug("Initializing " + clientName +" client on host " + config.getHostUrl() +" on table \""
                    + config.getTable() + "\"");
        }
        // Runs before the HTTP client is configured, so a blank host, table, upload table or
        // sys_id field aborts setup with BranoviaException.
        this.setResources(config);
        // Preemptive basic authentication sends the credentials with the first request instead of
        // waiting for a challenge; every request asks for and sends JSON.
        final HttpClientAuthentication authentication = new HttpClientAuthentication(config.getUserName(), config.getPassword()).
                setScheme(AuthenticationScheme.PREEMPTIVE_BASIC).setSecuredConnection(true);
        final Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept", "application/json");
        final HttpClientConfigurations clientConfigurations = new HttpClientConfigurations().
                setAuthentication(authentication).
                setRequestHeaders(requestHeaders);
        if (config.isProxyEnabled()) {
            final HttpProxyConfigurations proxyConfigurations = new HttpProxyConfigurations().
                    setHostname(config.getProxyHost()).setPort(config.getProxyPort());
            // Rejects an enabled proxy whose configuration reports itself empty, with the host and
            // port in the message to help diagnose it.
            if (proxyConfigurations.isEmpty()) {
                throw new IllegalArgumentException("Proxy is enabled for " + clientName +" ITSM, however its configuration is wrong. " +
                        "Host: " + proxyConfigurations.getHostname() + ", port: " +
                        proxyConfigurations.getPort());
            }
            // The proxy credentials are set on the authentication object owned by the proxy
            // configuration, so they travel with it when it is attached below.
            final HttpClientAuthentication proxyAuthentication = proxyConfigurations.getProxyAuthentication();
            proxyAuthentication.setUserName(config.getProxyUsername());
            proxyAuthentication.setPassword(config.getProxyPassword());
            proxyAuthentication.setScheme(AuthenticationScheme.PREEMPTIVE_BASIC);
            clientConfigurations.setProxyConfigurations(proxyConfigurations);
            // Connection and socket timeouts and the no-reuse strategy are applied only inside the
            // proxy branch; without a proxy the connection configuration keeps its defaults.
            clientConfigurations.getConnectionConfigurations().
                    setConnectionTimeoutMs(this.branoviaProperties.getServiceNowConnectionTimeoutMs()).
                    setSocketTimeoutMs(this.branoviaProperties.getServiceNowSocketTimeoutMs());
            if (this.branoviaProperties.getServiceNowConnectionNoReuse()) {
                clientConfigurations.getConnectionConfigurations().setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
            }
        }
        this.httpClient.setup(clientConfigurations);
    }

    /**
     * @param fields ticket fields, e.g. "short_description", "description", etc.
     * @return fields for the created ticket
     * @throws IOException
     */
    public BranoviaHttpResponse<Map<String, Object>> createTicketViaUploadTable(Map<String, Object> fields) throws IOException {
        // POSTs the fields as JSON to the upload table; the returned map is the server's "result"
        // object, or the parsed error body when the status is not successful.
        final String URL = this.getTableResource(this.uploadTableName);
        final String body = this.jsonParser.writeValueAsString(fields);
        this.logger.info("Create ticket, URL: '{}', body: {}", URL, body);
        final BranoviaHttpResponse<String> response = this.httpClient.post(URL, body);
        return new BranoviaHttpResponse<>(this.extractResultMapIfSuccessful(response, "create ticket", URL, HttpMethod.POST, fields),
                response.getStatusCode());
    }

    /**
     * Updates fields of an existing ticket via the upload table
     * @param fields ticket fields, e.g. "short_description", "description", etc.
     * The correlation id field should be added to the fields
     * @return fields for the updated ticket
     * @throws IOException
     */
    public BranoviaHttpResponse<Map<String, Object>> updateTicketViaUploadTable(Map<String, Object> fields, String action) throws IOException {
        // Sends the same POST to the upload table as createTicketViaUploadTable; only the action
        // label in the warning log differs, and the record to update is identified by the
        // correlation id included in the fields.
        final String url = this.getTableResource(this.uploadTableName);
        final String body = this.jsonParser.writeValueAsString(fields);
        this.logger.info("Update ticket, URL: '{}', body: {}", url, body);
        final BranoviaHttpResponse<String> response = this.httpClient.post(url, body);
        return new BranoviaHttpResponse<>(this.extractResultMapIfSuccessful(response, action, url, HttpMethod.POST, fields),
                response.getStatusCode());
    }

    /**
     * Gets by correlation id. Assumes only one record is found.
     * @param correlationId correlation id of ticket to look for in ServiceNow
     * @return map of fields for the ticket found if found, null if not found or more than one found
     * @throws IOException
     */
    public BranoviaHttpResponse<Map<String, Object>> findTicketByCorrelationId(String correlationId, String action) throws IOException {
        // Queries the main table, using the configured correlation-id field name as the query
        // parameter name.
        final BranoviaHttpResponse<List<Map<String, Object>>> response = this.findTicketsByField(
                this.branoviaProperties.getServiceNowCorrelationIdField(),
                correlationId, action
        );
        // Zero or several matches give null. A failed request whose error body is JSON yields a
        // one-element list, so that error map comes back as the single result, carrying the
        // failing status code.
        return this.extractSingleOrNull(response, correlationId);
    }

    /**
     * Sends a GET to the main table with one field=value parameter and returns every record in the
     * response's "result" array.
     */
    public BranoviaHttpResponse<List<Map<String, Object>>> findTicketsByField(final String field, final String value, final String action)
            throws IOException {
        final String url = this.getTableResource(this.tableName);
        final BasicNameValuePair pair = new BasicNameValuePair(field, value);
        this.logger.info("Find ticket, URL: '{}', request: {}", url, pair);
        final BranoviaHttpResponse<String> response = this.httpClient.get(url, pair);
        return new BranoviaHttpResponse<>(this.extractResultMapsIfSuccessful(response, action, url, HttpMethod.GET, pair),
                response.getStatusCode());
    }

    public BranoviaHttpResponse<Map<String, Object>> updateTicket(
            String ticketSysId, Map<String, Object> fields, String action) throws IOException {
        // Addresses one record as table URL + "/" + sys_id and replaces its fields with a PUT.
        final String url = this.getTableResource(this.tableName) + "/" + ticketSysId;
        final String body = this.jsonParser.writeValueAsString(fields);
        this.logger.info("Update ticket, URL: '{}', body: {}", url, body);
        final BranoviaHttpResponse<String> response = this.httpClient.put(url, body);
        return new BranoviaHttpResponse<>(this.extractResultMapIfSuccessful(response, action, url, HttpMethod.PUT, fields),
                response.getStatusCode());
    }

    /**
     * Returns an empty string instead of null when there is no single match or the record lacks
     * the sys_id field, so callers always get a string.
     */
    public String getTicketSysIdByCorrelationId(final String correlationId, final String action) throws IOException {
        final BranoviaHttpResponse<Map<String, Object>> result = this.findTicketByCorrelationId(correlationId, action);
        String res = "";
        if (null != result) {
            final Map<String, Object> body = result.getBody();
            if (null != body) {
                final Object o = body.get(this.sysIdField);
                if (null != o) {
                    res = o.toString();
                }
            }
        }
        return res;
    }

    /**
     * The state argument is the name of the state field; the method writes "3" under that key in
     * the caller's params map, so the caller's map is changed.
     */
    public boolean closeTicket(final String correlationId, final String state, Map<String, Object> params) throws IOException {
        final String action = "close ticket";
        // An empty sys_id from the lookup is still passed on to updateTicket.
        final String ticketSysId = this.getTicketSysIdByCorrelationId(correlationId, "close ticket");
        //ServiceNow API considers close state to be 3
        params.put(state, "3");
        final BranoviaHttpResponse<Map<String, Object>> resp = updateTicket(ticketSysId, params, "close ticket");
        return this.httpUtils.isSuccessfulStatusCode(resp.getStatusCode());
    }

    /**
     * Adds the correlation id, under the upload-specific correlation field name, to the caller's
     * map together with the closed state, then posts everything through
     * updateTicketViaUploadTable.
     */
    public boolean closeTicketViaUploadTable(String correlationId, String stateField, Map<String, Object> params) throws IOException {
        params.put(this.branoviaProperties.getServiceNowCorrelationIdFieldUpload(), correlationId);
        //ServiceNow API considers close state to be 3
        params.put(stateField, "3");
        final BranoviaHttpResponse<Map<String, Object>> resp = updateTicketViaUploadTable(params, "close ticket via upload table");
        return this.httpUtils.isSuccessfulStatusCode(resp.getStatusCode());
    }

    /**
     * Wraps the only element of the list with the original status code. For example, a body of two
     * records returns null and is logged, the same as an empty body.
     */
    private BranoviaHttpResponse<Map<String, Object>> extractSingleOrNull(
            BranoviaHttpResponse<List<Map<String, Object>>> response, final String queryInfo) {
        final int numFound = response.getBody().size();
        if (numFound == 0) {
            this.logger.error("Expected to find a single ticket but found zero, handling as not found: {}", queryInfo);
            return null;
        }
        if (numFound > 1) {
            this.logger.error("Expected to find a single ticket but found multiple, handling as not found: {}", queryInfo);
            return null;
        }
        return new BranoviaHttpResponse<>(response.getBody().iterator().next(), response.getStatusCode());
    }

    /**
     * Validates the host first, then the table, upload table and sys_id field, stopping at the
     * first blank one; the CI table and page limit are stored unchecked. Being public, it can also
     * rebuild the URLs without reconfiguring the HTTP client.
     */
    public void setResources(ServiceNowConfig config) throws BranoviaException {
        // Every derived URL starts from this value, so each one ends up with exactly one slash
        // between the host and the API path.
        final String hostUrlNoTrailingSlash = this.removeTrailingSlashes(config.getHostUrl());

        // Set rest api table resources
        this.setTableResource(hostUrlNoTrailingSlash);
        this.setTableName(config.getTable());
        this.setUploadTableName(config.getUploadTable());
        this.setSysIdField(config.getSysIdField());

        //Set change request resources
        this.setChangeRequestApiUrl(hostUrlNoTrailingSlash);
        this.setStandardTemplateUrl(hostUrlNoTrailingSlash);
        this.setAddCiUrl(hostUrlNoTrailingSlash);

        //Set CI resources
        this.cmdbCiSysparmLimit = config.getCmdbCiSysparmLimit();
        this.ciTableName = config.getCiTable();
    }

    /**
     * A template sys_id or the word "template" is appended after "standard/" by
     * getStandardTemplateResource.
     */
    private void setStandardTemplateUrl(String hostUrl) {
        this.standardTemplateUrl = hostUrl + CHANGE_REQUEST_API_PATH + "standard/";
    }

    private void setAddCiUrl(String hostUrl) {
        this.addCiUrl = hostUrl + CHANGE_REQUEST_API_PATH + "%s/ci";
    }

    /**
     * Appends a change request sys_id directly, because changeRequestApiUrl already ends with a
     * slash.
     */
    public String getChangeRequestApiResource(final String resource) {
        return this.changeRequestApiUrl + resource;
    }

    public void setChangeRequestApiUrl(String hostUrl) {
        this.changeRequestApiUrl = hostUrl + CHANGE_REQUEST_API_PATH;
    }

    /**
     * On success the body must have the shape {"result": [ {...}, ... ]}; a missing "result" key
     * gives null. On failure the body is read as one JSON object and returned in a one-element
     * list, and a body that is not JSON gives an empty list. Only JsonParseException is caught, so
     * any other IOException from the mapper reaches the caller.
     */
    private List<Map<String, Object>> extractResultMapsIfSuccessful(
            BranoviaHttpResponse<String> response, String action, String url, HttpMethod protocol, BasicNameValuePair... pair) throws IOException {
        List<Map<String, Object>> result;
        if (this.httpUtils.isSuccessfulStatusCode(response.getStatusCode())) {
            Map<String, List<Map<String, Object>>> resultMap = this.jsonParser.readValue(
                    response.getBody(), new TypeReference<Map<String, List<Map<String, Object>>>>(){});

            // Unwraps the array; the outer map's other keys are ignored.
            result = resultMap.get("result");
        } else {
            this.logger.warn("Got status code {} in response '{}' for action '{}' via {}: {}, {}",
                    response.getStatusCode(), response.getBody(), action, protocol, url, pair);
            try {
                result = Collections.singletonList(this.jsonParser.readValue(response.getBody(),
                        new TypeReference<Map<String, Object>>() {}));
            } catch (JsonParseException e) {
                result = Collections.emptyList();
            }
        }
        return result;
    }

    /**
     * Single-record counterpart of extractResultMapsIfSuccessful: on success it returns the object
     * under "result", on failure the whole error object, or an empty map if the error body is not
     * JSON. The fields are used only in the warning log.
     */
    private Map<String, Object> extractResultMapIfSuccessful(
            BranoviaHttpResponse<String> response, String action, String url, HttpMethod protocol, Map<String, Object> fields) throws IOException {
        Map<String, Object> result;
        if (this.httpUtils.isSuccessfulStatusCode(response.getStatusCode())) {

            Map<String, Map<String, Object>> resultMap = this.jsonParser.readValue(
                    response.getBody(), new TypeReference<Map<String, Map<String, Object>>>() {});

            result = resultMap.get("result");
        } else {
            this.logger.warn("Got status code {} in response '{}' for action '{}' via {}: {}, {}",
                    response.getStatusCode(), response.getBody(), action, protocol, url, fields);
            try {
                result = this.jsonParser.readValue(response.getBody(),
                        new TypeReference<Map<String, Object>>() {});
            } catch (JsonParseException e) {
                result = Collections.emptyMap();
            }
        }
        return result;
    }

    private void setUploadTableName(String uploadTableName) throws BranoviaException {
        if (StringUtils.isBlank(uploadTableName)) {
            throw new BranoviaException(Messages.message("servicenow_empty_upload_table"));
        }
        this.uploadTableName = uploadTableName;
    }

    private void setTableName(String ticketType) throws BranoviaException {
        if (StringUtils.isBlank(ticketType)) {
            throw new BranoviaException(Messages.message("servicenow_empty_table"));
        }
        this.tableName = ticketType;
    }

    private void setTableResource(String hostUrl) {
        this.tableResource = hostUrl + TABLE_API_PATH;
    }

    private void setSysIdField(String sysIdField) throws BranoviaException {
        if (StringUtils.isBlank(sysIdField)) {
            throw new BranoviaException(Messages.message("servicenow_empty_sysId"));
        }
        this.sysIdField = sysIdField;
    }

    /**
     * A blank host aborts setup. Otherwise one trailing slash is stripped by the end-anchored
     * regex, so "h/" becomes "h".
     */
    private String removeTrailingSlashes(String url) throws BranoviaException {
        if (StringUtils.isBlank(url)) {
            throw new BranoviaException(Messages.message("servicenow_empty_host"));
        }
        return url.replaceAll("/$", "");
    }

    private String getTableResource() {
        return this.tableResource;
    }

    /**
     * Plain concatenation; it yields a URL starting with "null" if setResources has not run.
     */
    private String getTableResource(final String targetTableName) {
        return this.getTableResource() + targetTableName;
    }

    private String getStandardTemplateResource(final String standardTemplate) {
        return this.standardTemplateUrl + standardTemplate;
    }

    /**
     * Fills the placeholder in addCiUrl with the change request sys_id and posts the CI ids as one
     * string value, marking them as affected items.
     */
    public BranoviaHttpResponse<Map<String, Object>> addCisToChangeRequest(String requestSysId, String ciSysIds) throws IOException {
        final String URL = String.format(this.addCiUrl, requestSysId);
        Map<String, Object> ciProperties = new HashMap<>();
        ciProperties.put("cmdb_ci_sys_ids", ciSysIds);
        ciProperties.put("association_type", "affected");
        final String body = this.jsonParser.writeValueAsString(ciProperties);
        this.logger.info("Add CIs, URL: '{}', body: {}", URL, body);
        final BranoviaHttpResponse<String> response = this.httpClient.post(URL, body);

        return new BranoviaHttpResponse<>(this.extractResultMapIfSuccessful(response, "add CI list", URL,
                HttpMethod.POST, ciProperties), response.getStatusCode());
    }

    /**
     * Pages through the CI table, handing each page to the processor. It returns false only when
     * the processor answers anything other than TRUE (false or null); a completed scan and a
     * failed request both return true. The limit must parse as a positive int: a non-numeric limit
     * throws NumberFormatException, and zero fails in the chunk arithmetic.
     */
    public boolean getConfigurationItems(String query, Function<List<Map<String, Object>>, Boolean> processor) throws IOException {
        final String URL = this.getTableResource(this.ciTableName);
        int offset = 0;
        final int limit = Integer.parseInt(this.cmdbCiSysparmLimit);
        // A null query is sent as an empty sysparm_query rather than being left out.
        final String sysparmQuery = query == null ? "" : query;
        do {
            // Each page asks only for name, sys_id and ip_address, starting at the current offset.
            final BasicNameValuePair[] params = new BasicNameValuePair[] {
                    new BasicNameValuePair("sysparm_offset", String.valueOf(offset)),
                    new BasicNameValuePair("sysparm_limit", this.cmdbCiSysparmLimit),
                    new BasicNameValuePair("sysparm_fields", "name,sys_id,ip_address"),
                    new BasicNameValuePair("sysparm_query", sysparmQuery)
            };
            final BranoviaHttpResponse<String> response = this.httpClient.get(URL, params);

            int statusCode = response.getStatusCode();
            final List<Map<String, Object>> result = this.extractResultMapsIfSuccessful(response, "read CI", URL, HttpMethod.GET, params);

            // Checked after extraction, so the failure has already been logged with its
            // parameters; the processor never sees an error page.
            if (!this.httpUtils.isSuccessfulStatusCode(statusCode)) {
                return true;
            }

            // The chunk number is offset / limit + 1. For example, with limit 100 and two full
            // pages, the second page logs chunk 2.
            this.logger.info("Fetch CI list, URL: '{}', query: '{}', chunk {}, size: {}",
                    URL, sysparmQuery, offset / limit + 1, result.size());

            if (!Boolean.TRUE.equals(processor.apply(result))) {
                return false;
            }

            // A page of at most a quarter of the limit ends the loop. With limit 100, a page of 25
            // stops it, while 26 continues with the offset advanced by 26.
            if (result.size() <= limit / 4) {
                break;
            }

            offset += result.size();

        } while(true);
        return true;
    }

    /**
     * A null name returns null without any request. Otherwise the raw list is returned, which
     * holds the error map as its single element when the request fails.
     */
    public List<Map<String, Object>> getStandardTemplateSysIdByName(final String standardTemplateName) throws IOException {
        if (standardTemplateName == null) {
            return null;
        }
        // Resolves to the change API's "standard/template" URL, filtered by the name parameter.
        final String URL = this.getStandardTemplateResource("template");
        final BasicNameValuePair parameter = new BasicNameValuePair("name", standardTemplateName);
        this.logger.info("Get template, URL: '{}', query: {}", URL, parameter);
        final BranoviaHttpResponse<String> response = this.httpClient.get(URL, parameter);
        return this.extractResultMapsIfSuccessful(response, "read template sys_id", URL, HttpMethod.GET, parameter);
    }

    /**
     * POSTs the properties to standard/<templateSysId> to create a change request from that
     * template.
     */
    public BranoviaHttpResponse<Map<String, Object>> createWithStandardTemplate(String templateSysId, Map<String, Object> ticketProperties)
            throws IOException {
        final String URL = this.getStandardTemplateResource(templateSysId);
        final String body = this.jsonParser.writeValueAsString(ticketProperties);
        this.logger.info("Create with template, URL: '{}', body: {}", URL, body);
        final BranoviaHttpResponse<String> response = this.httpClient.post(URL, body);
        return new BranoviaHttpResponse<>(this.extractResultMapIfSuccessful(response, "create ticket with template", URL,
                HttpMethod.POST, ticketProperties), response.getStatusCode());
    }

    /**
     * Sends only the state field as a PATCH to the change request's URL.
     */
    public BranoviaHttpResponse<Map<String, Object>> updateChangeRequestState(String ticketId, String state) throws IOException {
        final String URL = this.getChangeRequestApiResource(ticketId);
        final Map<String, Object> ticketProperties = new HashMap<>();
        ticketProperties.put("state", state);
        final String body = this.jsonParser.writeValueAsString(ticketProperties);
        this.logger.info("Update state, URL: '{}', body: {}", URL, body);
        final BranoviaHttpResponse<String> response = this.httpClient.patch(URL, body);
        return new BranoviaHttpResponse<>(this.extractResultMapIfSuccessful(response, "update ticket state", URL,
                HttpMethod.PATCH, ticketProperties), response.getStatusCode());
    }

    /**
     * GETs the change request by its sys_id; the empty map stands in for request fields in the
     * warning log, since a GET has no body.
     */
    public Map<String, Object> getTicketData(final String ticketId) throws IOException {
        final String URL = this.getChangeRequestApiResource(ticketId);
        this.logger.info("Get ticket data, URL: '{}'", URL);
        final BranoviaHttpResponse<String> response = this.httpClient.get(URL);
        return this.extractResultMapIfSuccessful(response, "get ticket data", URL, HttpMethod.GET, Collections.emptyMap());
    }
}
