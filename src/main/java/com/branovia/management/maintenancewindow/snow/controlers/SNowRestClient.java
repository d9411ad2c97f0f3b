/*
 * Reads maintenance data from a ServiceNow instance over its table REST API. Initialization
 * configures the shared HTTP client from properties: base URL, preemptive basic authentication,
 * JSON headers and an optional proxy. After that, the paged methods fetch standalone servers and
 * schedule spans 10,000 rows at a time, and the by-id methods fetch a single schedule or span.
 * Every request appends a relative path to the normalized base URL, and responses are parsed by a
 * Jackson mapper that ignores unknown fields.
 */
package com.branovia.management.maintenancewindow.snow.controlers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.management.maintenancewindow.snow.dto.SNowMaintenanceScheduleResult;
import com.branovia.management.maintenancewindow.snow.dto.SNowMaintenanceShedule;
import com.branovia.management.maintenancewindow.snow.dto.SNowScheduleEntriesResult;
import com.branovia.management.maintenancewindow.snow.dto.SNowScheduleEntry;
import com.branovia.management.maintenancewindow.snow.dto.SNowScheduleEntryResult;
import com.branovia.management.maintenancewindow.snow.dto.SNowStandaloneServer;
import com.branovia.management.maintenancewindow.snow.dto.SNowStandaloneServersResult;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.AuthenticationScheme;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class SNowRestClient {

    /**
     * Table name, offset and limit are filled in per page; only name, sys_id and
     * maintenance_schedule are requested.
     */
    private static final String STANDALONE_SERVERS_PAGE_REST_URI = "api/now/table/%s?sysparm_fields=name,sys_id,maintenance_schedule&sysparm_offset=%d&sysparm_limit=%d";
    private static final String SCHEDULE_BY_SYSID_REST_URI = "api/now/table/cmn_schedule/%s";

    /**
     * Requests only sys_id and schedule of each span, paged the same way as the servers table.
     */
    private static final String SCHEDULE_EVENTS_PAGE_REST_URI = "api/now/table/cmn_schedule_span?sysparm_fields=sys_id,schedule&sysparm_offset=%d&sysparm_limit=%d";
    private static final String SCHEDULE_EVENTS_BY_SYSID_REST_URI = "api/now/table/cmn_schedule_span/%s";

    /**
     * Rows per request; a page holding exactly this many means another page is requested.
     */
    private static final int PAGE_SIZE = 10_000;


    /**
     * Ignoring unknown properties lets responses carry fields the DTOs do not declare.
     */
    private final ObjectMapper jsonParser = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Logger logger = LoggerFactory.getLogger(getClass());


    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private BranoviaHttpClient httpClient;

    /**
     * Null or blank when no host is configured, in which case init returns before setting up the
     * HTTP client.
     */
    private String serverUrl; // servicenow host url

    @PostConstruct
    private void init() {
        serverUrl = branoviaProperties.getServiceNowHostUrl();

        if (StringUtils.isBlank(serverUrl)) {
            return;
        }

        // Makes the relative API paths join cleanly: a URL ending in the host name gets a slash,
        // then "api/now/table/..." follows it.
        if (!serverUrl.endsWith("/")) {
            serverUrl += '/';
        }

        // authentication configuration
        final HttpClientAuthentication authentication = new HttpClientAuthentication(
                branoviaProperties.getServiceNowUserName(),
                branoviaProperties.getServiceNowPassword())
                .setScheme(AuthenticationScheme.PREEMPTIVE_BASIC)
                .setSecuredConnection(true);

        // request headers
        final Map<String, String> requestHeaders = new HashMap<>();
        // JSON is both sent and expected, matching the Jackson parsing of every response.
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept", "application/json");

        final HttpClientConfigurations clientConfigurations = new HttpClientConfigurations()
                .setAuthentication(authentication)
                .setRequestHeaders(requestHeaders);

        // Proxy settings, timeouts and the reuse option are applied only when the ITSM proxy flag
        // is on.
        if (branoviaProperties.isProxyItsmEnabled()) {
            final HttpProxyConfigurations proxyConfigurations = new HttpProxyConfigurations()
                    .setHostname(branoviaProperties.getProxyHost())
                    .setPort(branoviaProperties.getProxyPort());

            // An exception thrown from this init method aborts creation of the bean, so a
            // misconfigured proxy stops startup rather than failing on the first request.
            if (proxyConfigurations.isEmpty()) {
                throw new IllegalArgumentException("Proxy is enabled for ServiceNow , however its configuration is wrong. Host: " + proxyConfigurations.getHostname() + ", port: " + proxyConfigurations.getPort());
            }

            // The proxy's own authentication object is filled in place, so no separate setter is
            // needed to attach it.
            final HttpClientAuthentication proxyAuthentication = proxyConfigurations.getProxyAuthentication();

            proxyAuthentication.setUserName(branoviaProperties.getProxyUsername());
            proxyAuthentication.setPassword(branoviaProperties.getProxyPassword());
            proxyAuthentication.setScheme(AuthenticationScheme.PREEMPTIVE_BASIC);

            clientConfigurations.setProxyConfigurations(proxyConfigurations);

            clientConfigurations.getConnectionConfigurations()
                    .setConnectionTimeoutMs(branoviaProperties.getServiceNowConnectionTimeoutMs())
                    .setSocketTimeoutMs(branoviaProperties.getServiceNowSocketTimeoutMs());

            // With NoConnectionReuseStrategy, each request opens a new connection instead of
            // reusing a pooled one.
            if (branoviaProperties.getServiceNowConnectionNoReuse()) {
                clientConfigurations.getConnectionConfigurations().setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
            }
        }


        // Applies everything collected above to the shared client; the request methods depend on
        // this having run.
        httpClient.setup(clientConfigurations);
    }

    /**
     * Collects every row of the configured servers table. For example, with 25,000 rows the
     * offsets are 0, 10,000 and 20,000; the last page has 5,000 rows and the loop stops. With
     * exactly 20,000 rows, a third request returns an empty page before the loop stops.
     */
    public List<SNowStandaloneServer> getAllStandaloneServers() throws BranoviaException {
        int offset = 0;
        List<SNowStandaloneServer> allEntries = new LinkedList<>();
        SNowStandaloneServersResult pageEntries;
        String url;
        boolean wasException = false;

        do {
            url = serverUrl + String.format(STANDALONE_SERVERS_PAGE_REST_URI, branoviaProperties.getServiceNowServersTableName(), offset, PAGE_SIZE);
            try {
                final BranoviaHttpResponse<String> res = httpClient.get(String.class, url);
                // Any non-200 reply raises BranoviaException instead of being parsed.
                if (res.getStatusCode() != HttpStatus.SC_OK) {
                    throw new BranoviaException("Cannot read standalone servers page from ServiceNow. Request's status code is " + res.getStatusCode());
                }
                pageEntries = jsonParser.readValue(res.getBody(), SNowStandaloneServersResult.class);
            } catch (IOException e) {
                // An IOException stops paging; rows from earlier pages are kept and may still be
                // returned.
                logger.error("Cannot read standalone servers page from ServiceNow", e);
                wasException = true;
                break;
            }
            // Advanced before the null check because it is used only to build the next request.
            offset += PAGE_SIZE;
            // A body that parses to null aborts the whole read, unlike an IOException, which only
            // ends paging.
            if (pageEntries == null) {
                throw new BranoviaException("Page was null during reading standalone servers from ServiceNow");
            }
            allEntries.addAll(Arrays.asList(pageEntries.array));

        } while (pageEntries.array.length == PAGE_SIZE);

        // Throws only when the failure happened before any row was read; a later failure returns
        // the partial list.
        if (allEntries.isEmpty() && wasException) {
            throw new BranoviaException("Cannot read standalone servers from ServiceNow");
        }

        return allEntries;

    }


    /**
     * Returns the schedule nested in the result wrapper; parse failures reach the caller as
     * IOException.
     */
    public SNowMaintenanceShedule getMaintenanceSchedule(String sysId) throws IOException {
        String url = serverUrl + String.format(SCHEDULE_BY_SYSID_REST_URI, sysId);
        final BranoviaHttpResponse<String> res = httpClient.get(String.class, url);
        return jsonParser.readValue(res.getBody(), SNowMaintenanceScheduleResult.class).maintenanceShedule;
    }


    /**
     * Same paging and failure rules as getAllStandaloneServers, applied to all schedule spans.
     */
    public List<SNowScheduleEntry> getAllScheduleEntries() throws BranoviaException {
        int offset = 0;
        List<SNowScheduleEntry> allEntries = new LinkedList<>();
        SNowScheduleEntriesResult pageEntries;
        String url;
        boolean wasException = false;

        do {
            url = serverUrl + String.format(SCHEDULE_EVENTS_PAGE_REST_URI, offset, PAGE_SIZE);
            try {
                final BranoviaHttpResponse<String> res = httpClient.get(String.class, url);
                if (res.getStatusCode() != HttpStatus.SC_OK) {
                    throw new BranoviaException("Cannot read schedule entries page from ServiceNow. Request's status code is " + res.getStatusCode());
                }
                pageEntries = jsonParser.readValue(res.getBody(), SNowScheduleEntriesResult.class);
            } catch (IOException e) {
                logger.error("Cannot read schedule entries page from ServiceNow", e);
                wasException = true;
                break;
            }
            offset += PAGE_SIZE;
            if (pageEntries == null) {
                throw new BranoviaException("Page was null during reading schedule entries from ServiceNow");
            }
            allEntries.addAll(Arrays.asList(pageEntries.array));

        } while (pageEntries.array.length == PAGE_SIZE);

        if (allEntries.isEmpty() && wasException) {
            throw new BranoviaException("Cannot read schedule entries from ServiceNow");
        }

        return allEntries;

    }

    /**
     * Fetches one span by sys_id and unwraps it from its result object, like
     * getMaintenanceSchedule.
     */
    public SNowScheduleEntry getScheduleEntry(String sysId) throws IOException {
        String url = serverUrl + String.format(SCHEDULE_EVENTS_BY_SYSID_REST_URI, sysId);
        final BranoviaHttpResponse<String> res = httpClient.get(String.class, url);
        return jsonParser.readValue(res.getBody(), SNowScheduleEntryResult.class).scheduleEntry;
    }
}
