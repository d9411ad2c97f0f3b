/*
 * Wraps the Jira REST API v2 behind a shared HTTP client so callers can look up projects, issue
 * types, priorities and fields, and create, update, find and transition tickets. setup must run
 * before any other call, because it fills url and config and configures the injected client with
 * authentication, JSON headers and an optional proxy. Every request then goes through getUrl or
 * send. Each of these checks for one exact expected status code, then turns the body into the
 * requested type with JiraSerializer. Lookup results are turned into name-to-id maps with the two
 * shared collectors.
 */
package com.branovia.management.jira.client;

import com.branovia.management.jira.client.fields.IdField;
import com.branovia.management.jira.client.fields.NameField;
import com.branovia.management.jira.client.request.DoTransitionRequest;
import com.branovia.management.jira.client.response.CreateIssueResponse;
import com.branovia.management.jira.client.response.SearchResponse;
import com.branovia.management.jira.entities.JiraConfig;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.AuthenticationScheme;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JiraClient {
    private static final Logger logger = LoggerFactory.getLogger(JiraClient.class);
    /**
     * Collects two-element arrays of key and Long id into a map. Collectors.toMap throws
     * IllegalStateException on a repeated key, so callers other than getFields assume unique keys.
     * Primitive long ids are boxed when placed in the Object array, which is why the Long cast
     * holds.
     */
    private static final Collector<Object[], ?, Map<String, Long>> longMapCollector =
            Collectors.toMap(
                    e -> (String) e[0],
                    e -> (Long) e[1]);
    /**
     * Same as above for String pairs; getFields removes repeated names before this collector sees
     * them, since a duplicate key would make toMap throw.
     */
    private static final Collector<String[], ?, Map<String, String>> stringMapCollector =
            Collectors.toMap(
                    e -> e[0],
                    e -> e[1]);
    /**
     * Base REST path, built once in setup; null until setup runs, so every request method depends
     * on setup having been called.
     */
    private String url;

    /**
     * Injected client that setup reconfigures; all requests in this class share its
     * authentication, headers and proxy settings.
     */
    @Autowired
    BranoviaHttpClient httpClient;
    @Autowired
    JiraSerializer ser;
    /**
     * Kept from setup so getStatusForTransition can map transition names to status names.
     */
    private JiraConfig config;

    /**
     * Stores the config, builds the base URL and pushes authentication, headers and proxy settings
     * into the shared client; calling it again overwrites url and config.
     */
    public void setup(JiraConfig config, String password, String clientName) {
        this.config = config;
        // Slashes are stripped from both ends, so a host given with a trailing slash still yields
        // exactly one slash before "/rest/api/2".
        String hostUrl = StringUtils.strip(config.getHostUrl(), "/");
        String username = config.getUserName();
        logger.debug("Initializing " + clientName + " client on host " + hostUrl + " as user " + username);
        this.url = hostUrl + "/rest/api/2";

        // Preemptive basic sends the credentials with the first request instead of waiting for a
        // challenge; certificate trust comes from the config.
        HttpClientAuthentication authentication = new HttpClientAuthentication(username, password)
                .setScheme(AuthenticationScheme.PREEMPTIVE_BASIC)
                .setSecuredConnection(true).setTrustAllCertificates(config.getTrustAllCertificates());
        // Every request sends and accepts JSON, matching what JiraSerializer reads and writes.
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept", "application/json");

        HttpClientConfigurations clientConfigurations =
                new HttpClientConfigurations().setAuthentication(authentication).setRequestHeaders(requestHeaders);
        if (config.isProxyEnabled()) { // Set proxy, if needed
            HttpProxyConfigurations proxyConfigurations =
                    new HttpProxyConfigurations().setHostname(config.getProxyHost()).setPort(config.getProxyPort());

            // When the proxy is enabled, setup fails here if isEmpty reports the host and port as
            // empty, instead of building a client with a broken proxy.
            if (proxyConfigurations.isEmpty()) {
                throw new IllegalArgumentException("Proxy is enabled for " + clientName + " ITSM, however its configuration is wrong." +
                        " Host: " + proxyConfigurations.getHostname() + ", port: " + proxyConfigurations.getPort());
            }
            // Set authentication for proxy, if needed
            HttpClientAuthentication proxyAuthentication = proxyConfigurations.getProxyAuthentication();
            // Proxy credentials are copied from the config onto the proxy's own authentication
            // object, using the same preemptive basic scheme.
            proxyAuthentication.setUserName(config.getProxyUsername());
            proxyAuthentication.setPassword(config.getProxyPassword());
            proxyAuthentication.setScheme(AuthenticationScheme.PREEMPTIVE_BASIC);
            clientConfigurations.setProxyConfigurations(proxyConfigurations);
        }
        // Runs last so the client receives the finished configuration, proxy included.
        httpClient.setup(clientConfigurations);
    }

    /**
     * Maps each project key to its numeric id; two projects with the same key would make the
     * collector throw.
     */
    public Map<String, Long> getProjectIds() throws IOException, BranoviaException {
        JiraProject[] projects = getUrl(url + "/project", HttpStatus.SC_OK, JiraProject[].class);
        Stream<Object[]> res = Arrays.stream(projects).map(project -> new Object[]{project.key, project.id});
        return res.collect(longMapCollector);
    }

    /**
     * Maps issue type name to id; repeated names throw IllegalStateException from the collector.
     */
    public Map<String, Long> getIssueTypes() throws IOException, BranoviaException {
        JiraIssueType[] issueTypes = getUrl(url + "/issuetype", HttpStatus.SC_OK, JiraIssueType[].class);
        Stream<Object[]> res = Arrays.stream(issueTypes).map(type -> new Object[]{type.name, type.id});
        return res.collect(longMapCollector);
    }

    /**
     * Priority ids are taken from each priority's self URL by JiraPriority.getId, not read from a
     * JSON id field.
     */
    public Map<String, Long> getPriorities() throws IOException, BranoviaException {
        JiraPriority[] priorities = getUrl(url + "/priority", HttpStatus.SC_OK, JiraPriority[].class);
        Stream<Object[]> res = Arrays.stream(priorities).map(p -> new Object[]{p.name, p.getId()});
        return res.collect(longMapCollector);
    }

    /**
     * Maps field name to field id. When two fields share a name, the first id seen is kept and
     * later ones are logged and dropped. For example, two fields both named "Team" with ids a and
     * b give Team to a.
     */
    public Map<String, String> getFields() throws IOException, BranoviaException {
        JiraField[] fields = getUrl(url + "/field", HttpStatus.SC_OK, JiraField[].class);
        Set<String> seen = new HashSet<>(fields.length);
        return Arrays.stream(fields)
                .map(f -> new String[]{f.name, f.id})
                .filter(f -> {
                    // The set add returns false for a name already seen, which is how the stateful
                    // filter spots repeats.
                    boolean newItem = seen.add(f[0]);
                    if (!newItem) { // due to the side effect a workaround for this behavior is to ignore key collision by ignoring second
                        logger.warn("Duplicate field name found {} -> {} . Item will be ignored!!!: ", f[0], f[1]);
                    }
                    return newItem;
                })
                .collect(stringMapCollector);
    }

    /**
     * POST must return 201 Created; the new ticket's key is read from the response, and the whole
     * response is logged.
     */
    public String createTicket(JiraTicket ticket) throws IOException, BranoviaException {
        CreateIssueResponse createdTicket =
                postUrl(url + "/issue", ticket, HttpStatus.SC_CREATED, CreateIssueResponse.class);
        logger.info("Ticket created: " + ser.serialize(createdTicket));
        return createdTicket.key;
    }

    /**
     * ticket.key must already be set, since it forms the URL. Jira must answer 204, whose empty
     * body makes deserialize return null, so the key passed in is returned.
     */
    public String updateTicket(JiraTicket ticket) throws IOException, BranoviaException {
        putUrl(url + "/issue/" + ticket.key, ticket, HttpStatus.SC_NO_CONTENT, CreateIssueResponse.class);
        logger.info("Ticket updated: " + ticket.key);
        // put result has nothing...
        return ticket.key;
    }

    /**
     * Returns the most recently created ticket in the given projects whose field matches the value
     * under JQL's "~" operator, or null when none matches.
     */
    public JiraTicket findTicketByUniqueStringField(
            String[] projects, String fieldName, String value) throws IOException, BranoviaException {
        // Each value is placed inside a double-quoted JQL string, so a quote in any of them would
        // end that string early; such input is rejected first.
        assertNoQuotes(projects, fieldName, value);
        // For projects A and B this builds: project in ("A","B").
        String projectsExpr = "project in (\"" + String.join("\",\"", projects) + "\")";

        String unencodedQuery = projectsExpr +
                " AND \"" + fieldName + "\" ~ \"" + value + "\"" +
                // Order by created to make sure the result is dictated by date and not by relevance.
                // If we got multiple tickets we want the newer one, regardless of textual search quality.
                " ORDER BY created DESC";
        String query;
        try {
            // Since this query-string have been received from the user, we have to encode it:
            query = URLEncoder.encode(unencodedQuery, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Wraps the checked exception so callers only see BranoviaException; the UTF-8 charset
            // is required on every Java platform.
            throw new BranoviaException("Failed to encode search query", e);
        }

        // maxResults=1 asks for one issue at most, while total still counts every match, which the
        // warning below relies on.
        SearchResponse searchResult = getUrl(url + "/search?maxResults=1&jql=" + query, HttpStatus.SC_OK, SearchResponse.class);
        // A missing or zero total means no match, reported as null rather than an exception.
        if (searchResult.total == null || searchResult.total == 0L) {
            return null;
        }
        if (searchResult.total > 1L) {
            logger.warn("Got multiple results for query, using just the first one");
        }
        return searchResult.issues[0];
    }


    /**
     * Return the Jira status that matches this transition, so that a transition into the status
     * the ticket already has can be skipped.
     */
    private String getStatusForTransition(String transitionName){
        // Checks the configured transitions in a fixed order and returns the first match's status;
        // a name matching none returns null, so no skip happens.
        if (config.getSuccessTransition().equals(transitionName))
            return config.getSuccessStatus();
        if (config.getCancelTransition().equals(transitionName))
            return config.getCancelStatus();
        if (config.getStopTransition().equals(transitionName))
            return config.getStopStatus();
        if (config.getRejectTransition().equals(transitionName))
            return config.getRejectStatus();
        if (config.getReopenTransition().equals(transitionName))
            return config.getReopenStatus();
        if (config.getApprovedTransition().equals(transitionName))
            return config.getApprovedStatus();
        if (config.getFailedTransition().equals(transitionName))
            return config.getFailedStatus();

        return null;
    }

    /**
     * Moves the ticket through the named workflow transition. The step is skipped when the ticket
     * already sits in that transition's mapped status. Otherwise the transitions allowed for the
     * issue are fetched, the one with this exact name is chosen, and its id is posted.
     */
    public void transitionTicket(JiraTicket ticket, String transitionName, String resolutionName)
            throws IOException, BranoviaException {

        String statusForTransition = getStatusForTransition(transitionName);
        // A null mapped status always proceeds. When a status is mapped, ticket.fields.status must
        // be set, since its name is read here.
        if (statusForTransition != null && statusForTransition.equals(ticket.fields.status.name)){
            logger.info("Ticket " + ticket.key + " is already in status " + statusForTransition + ". No need to use transition");
            return;
        }

        // Allowed transitions are fetched per issue because they depend on the ticket's current
        // state.
        JiraTransitionsList transitions = getTransitionsForIssue(ticket.key);
        JiraTransition transition = findTransitionMatching(transitionName, transitions);
        if (transition == null) {
            // The allowed transitions are joined through JiraTransition.toString, so the message
            // lists their names.
            throw new BranoviaException("Unsupported transition '" + transitionName + "' for ticket " +
                    ticket.key + ". Allowed transitions are: " +
                    StringUtils.join(transitions.transitions, ", "));
        }
        // Expects 204 and parses no response body.
        postUrl(url + "/issue/" + ticket.key + "/transitions",
                prepareTransitionRequestBody(transition, resolutionName), HttpStatus.SC_NO_CONTENT);
    }

    /**
     * GETs the url, requires exactly expectedCode, and parses the body into responseType.
     * Transport errors are rethrown as a new IOException that names the URL and the cause's class
     * and message.
     */
    private <R> R getUrl(String url, int expectedCode, Class<R> responseType)
            throws IOException, BranoviaException {
        BranoviaHttpResponse<String> response;
        try {
            // Query parameters are already part of the url, so none are passed separately.
            response = httpClient.get(url, new NameValuePair[0]);
        } catch (IOException e) {
            throw new IOException("Failed to query JIRA server at " + url + ". " + e.getClass().getName() + ": " + e.getMessage());
        }
        assertStatus(response, expectedCode, "Failed to query JIRA server at: " + url);
        return ser.deserialize(response.getBody(), responseType);
    }

    private <R> R postUrl(String url, Object bodyObject, int expectedStatus, Class<R> responseType)
            throws IOException, BranoviaException {
        return send(url, bodyObject, expectedStatus, responseType, true);
    }

    private <R> R putUrl(String url, Object bodyObject, int expectedStatus, Class<R> responseType)
            throws IOException, BranoviaException {
        return send(url, bodyObject, expectedStatus, responseType, false);
    }

    /**
     * Shared body for POST and PUT: serializes the body, sends it, checks the exact status, then
     * parses the reply unless responseType is null.
     */
    private <R> R send(String url, Object bodyObject, int expectedStatus, Class<R> responseType, boolean isPost)
            throws IOException, BranoviaException {
        String method = isPost ? "POST" : "PUT";
        BranoviaHttpResponse<String> response;
        try {
            // Serialization errors surface as IllegalArgumentException from JiraSerializer, so
            // this catch does not wrap them.
            String body = ser.serialize(bodyObject);
            response = isPost ? httpClient.post(url, body) : httpClient.put(url, body);
        } catch (IOException e) {
            throw new IOException("Failed to " + method + " to JIRA server at " + url + ". " + e.getClass().getName() + ": " + e.getMessage());
        }
        assertStatus(response, expectedStatus, "Failed to "+method+" to JIRA server at: " + url);

        // A null responseType skips parsing for calls that expect no useful body.
        return responseType == null ? null : ser.deserialize(response.getBody(), responseType);
    }

    /**
     * Convenience overload for POSTs whose reply body is ignored.
     */
    private void postUrl(String url, Object bodyObject, int expectedStatus)
            throws IOException, BranoviaException {
        postUrl(url, bodyObject, expectedStatus, null);
    }

    /**
     * Only an exact match passes; for example, 200 where 201 is expected throws, with the response
     * body added to the message.
     */
    private void assertStatus(BranoviaHttpResponse<String> response, int expectedStatus, String msg) throws BranoviaException {
        if (response.getStatusCode() != expectedStatus) {
            throw new BranoviaException(msg + " code=" + response.getStatusCode() + ": " + response.getBody());
        }
    }

    /**
     * Checks every project, the field name and the value; none may be null, because contains is
     * called on each.
     */
    private void assertNoQuotes(String[] projects, String fieldName, String value) throws BranoviaException {
        for (String project : projects) {
            assertNoQuotes(project, "No quotes allowed in project codename: " + project);
        }
        assertNoQuotes(fieldName, "No quotes allowed in field name: " + fieldName);
        assertNoQuotes(value, "No quotes allowed in expected field value: " + value);
    }

    private void assertNoQuotes(String value, String errMessage) throws BranoviaException {
        if (value.contains("\"")) {
            throw new BranoviaException(errMessage);
        }
    }

    private JiraTransitionsList getTransitionsForIssue(final String key)
            throws IOException, BranoviaException {
        return getUrl(url + "/issue/" + key + "/transitions", HttpStatus.SC_OK, JiraTransitionsList.class);
    }

    /**
     * Names are compared exactly and case-sensitively; null is returned when no candidate matches.
     */
    private JiraTransition findTransitionMatching(String transName, JiraTransitionsList candidates) {
        Predicate<JiraTransition> pred = c -> transName.equals(c.name);
        return Arrays.stream(candidates.transitions).filter(pred).findAny().orElse(null);
    }

    /**
     * Always sends the transition id. A non-empty resolution name is also sent as the resolution
     * field and, through setUpdateComment, as the update comment.
     */
    private DoTransitionRequest prepareTransitionRequestBody(JiraTransition transition, String resolutionName) {
        DoTransitionRequest request = new DoTransitionRequest();
        request.transition = new IdField(transition.id);
        if (!StringUtils.isEmpty(resolutionName)) {
            request.fields = new DoTransitionRequest.Fields();
            request.fields.resolution = new NameField(resolutionName);
            request.setUpdateComment(resolutionName);
        }
        return request;
    }
}
