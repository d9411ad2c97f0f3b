/*
 * Serves a small part of JIRA's REST API v2 from in-memory maps behind basic authentication. The
 * handler dispatches on path and method while holding the object's lock, and create, search,
 * transitions and update all work on one shared map of issues.
 */
package stubs.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a JIRA server's REST API v2 (/rest/api/2): projects, issue types, priorities and
 * fields to look names up, creating and updating issues, a JQL search by project and text field,
 * and workflow transitions. It listens on 127.0.0.1 only, asks for HTTP basic authentication of
 * its one user and keeps the issues it is sent in memory; a transition moves an issue to the
 * transition's target status.
 *
 * Run: java -cp (jackson-databind, -core, -annotations) stubs/jira/src/stubs/jira/JiraStandIn.java [port]
 * (default 9716, user "branovia" / password "branovia", project "OPS").
 */
public class JiraStandIn {

    /**
     * Real JIRA parses general JQL, but this stub accepts only this one shape and answers 400 to
     * any other query. The ORDER BY clause is ignored, because search always lists the newest
     * issues first.
     */
    private static final Pattern JQL = Pattern.compile(
            "project in \\((.*?)\\) AND \"([^\"]+)\" ~ \"([^\"]*)\"(?: ORDER BY created DESC)?");

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String authorization;
    private final Map<String, Long> projects = new LinkedHashMap<>();
    private final Map<String, Long> issueTypes = new LinkedHashMap<>();
    private final Map<String, Long> priorities = new LinkedHashMap<>();
    /** Field name to field id; custom fields get customfield_ ids. */
    private final Map<String, String> fields = new LinkedHashMap<>();
    /** Transition name to the status it leads to; every transition is offered from every status. */
    private final Map<String, String> transitions = new LinkedHashMap<>();
    private final String initialStatus;
    private final Map<String, ObjectNode> issues = new LinkedHashMap<>();
    private long nextIssueId = 10000;

    public JiraStandIn(int port, String user, String password, String... projectKeys) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        long id = 10000;
        for (String key : projectKeys) {
            projects.put(key, id++);
        }
        for (String type : Arrays.asList("Task", "Bug", "Change")) {
            issueTypes.put(type, id++);
        }
        for (String priority : Arrays.asList("Highest", "High", "Medium", "Low", "Lowest")) {
            priorities.put(priority, id++);
        }
        for (String field : Arrays.asList("summary", "description", "status", "priority", "labels", "assignee", "reporter")) {
            fields.put(field, field);
        }
        fields.put("Branovia Correlation ID", "customfield_10100");
        fields.put("Risk", "customfield_10101");
        initialStatus = "Pending Approval";
        transitions.put("Approved for Automation", "Scheduled");
        transitions.put("Reject", "Rejected");
        transitions.put("Cancel", "Cancelled");
        transitions.put("StopProgress", "Cancelled");
        transitions.put("Re-Open", "Pending Approval");
        transitions.put("Failed", "Failed");
        transitions.put("Done", "Done");

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/api/2/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The issues as stored, by key. */
    public synchronized Map<String, ObjectNode> getIssues() {
        return new LinkedHashMap<>(issues);
    }

    /** What an approver does in JIRA's screen: moves the issue along a transition. */
    public synchronized void transition(String key, String transitionName) {
        ObjectNode issue = issues.get(key);
        String status = transitions.get(transitionName);
        if (issue == null || status == null) {
            throw new IllegalArgumentException("No issue " + key + " or transition " + transitionName);
        }
        setStatus(issue, status);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "{\"errorMessages\":[\"You are not authenticated.\"]}");
                return;
            }
            String path = ex.getRequestURI().getPath().substring("/rest/api/2".length());
            String method = ex.getRequestMethod();
            synchronized (this) {
                if (path.equals("/project")) {
                    ArrayNode list = mapper.createArrayNode();
                    projects.forEach((key, id) -> list.addObject().put("id", String.valueOf(id)).put("key", key).put("name", key));
                    send(ex, 200, list);
                } else if (path.equals("/issuetype")) {
                    send(ex, 200, named(issueTypes, "issuetype"));
                } else if (path.equals("/priority")) {
                    send(ex, 200, named(priorities, "priority"));
                } else if (path.equals("/field")) {
                    ArrayNode list = mapper.createArrayNode();
                    fields.forEach((name, id) -> list.addObject().put("id", id).put("name", name).put("custom", id.startsWith("customfield_")));
                    send(ex, 200, list);
                } else if (path.equals("/issue") && method.equals("POST")) {
                    create(ex);
                } else if (path.equals("/search")) {
                    search(ex);
                } else if (path.matches("/issue/[^/]+/transitions")) {
                    // Issues are looked up by key only, so a numeric issue id in the path, which
                    // JIRA accepts, gives 404 here; the same holds for the PUT and GET branches
                    // below.
                    ObjectNode issue = issues.get(path.split("/")[2]);
                    if (issue == null) {
                        send(ex, 404, "{\"errorMessages\":[\"Issue does not exist\"]}");
                    } else if (method.equals("POST")) {
                        doTransition(ex, issue);
                    } else {
                        ObjectNode body = mapper.createObjectNode();
                        ArrayNode list = body.putArray("transitions");
                        // Transition ids here are fixed numbers that count from 11 in map order,
                        // not ids taken from a workflow as in JIRA.
                        int id = 11;
                        for (Map.Entry<String, String> t : transitions.entrySet()) {
                            ObjectNode node = list.addObject().put("id", String.valueOf(id++)).put("name", t.getKey());
                            node.putObject("to").put("name", t.getValue());
                        }
                        send(ex, 200, body);
                    }
                } else if (path.matches("/issue/[^/]+") && method.equals("PUT")) {
                    update(ex, issues.get(path.split("/")[2]));
                } else if (path.matches("/issue/[^/]+") && method.equals("GET") && issues.containsKey(path.split("/")[2])) {
                    send(ex, 200, issues.get(path.split("/")[2]));
                } else {
                    send(ex, 404, "{\"errorMessages\":[\"Not found\"]}");
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, mapper.createObjectNode().set("errorMessages", mapper.createArrayNode().add(String.valueOf(e.getMessage()))));
        }
    }

    private ArrayNode named(Map<String, Long> values, String kind) {
        ArrayNode list = mapper.createArrayNode();
        values.forEach((name, id) -> list.addObject().put("self", "http://127.0.0.1:" + getPort() + "/rest/api/2/" + kind + "/" + id)
                .put("id", String.valueOf(id)).put("name", name));
        return list;
    }

    private void create(HttpExchange ex) throws IOException {
        JsonNode in = mapper.readTree(ex.getRequestBody()).path("fields");
        Map<String, String> errors = new LinkedHashMap<>();
        // Only the project id and the issue type id are matched; JIRA also accepts a project key
        // or an issue type name, which this stub rejects as invalid.
        String projectKey = keyOf(projects, in.path("project").path("id").asText());
        if (projectKey == null) {
            errors.put("project", "valid project is required");
        }
        if (keyOf(issueTypes, in.path("issuetype").path("id").asText()) == null) {
            errors.put("issuetype", "valid issue type is required");
        }
        if (in.path("summary").asText().isEmpty()) {
            errors.put("summary", "You must specify a summary of the issue.");
        }
        Iterator<String> names = in.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            if (!fields.containsValue(name) && !Arrays.asList("project", "issuetype").contains(name)) {
                errors.put(name, "Field '" + name + "' cannot be set. It is not on the appropriate screen, or unknown.");
            }
        }
        if (!errors.isEmpty()) {
            ObjectNode body = mapper.createObjectNode();
            body.putArray("errorMessages");
            body.set("errors", mapper.valueToTree(errors));
            send(ex, 400, body);
            return;
        }
        long id = nextIssueId++;
        // Keys are numbered by the count of all stored issues, not per project as in JIRA; with
        // projects OPS and DEV, the first DEV issue created after OPS-1 is DEV-2.
        String key = projectKey + "-" + (issues.size() + 1);
        ObjectNode issue = mapper.createObjectNode().put("id", String.valueOf(id)).put("key", key)
                .put("self", "http://127.0.0.1:" + getPort() + "/rest/api/2/issue/" + id);
        ObjectNode stored = issue.putObject("fields");
        stored.setAll((ObjectNode) in);
        // Stores a System.nanoTime() number where JIRA returns a date-time string.
        stored.put("created", System.nanoTime());
        setStatus(issue, initialStatus);
        issues.put(key, issue);
        send(ex, 201, mapper.createObjectNode().put("id", String.valueOf(id)).put("key", key).put("self", issue.get("self").asText()));
    }

    private void update(HttpExchange ex, ObjectNode issue) throws IOException {
        if (issue == null) {
            send(ex, 404, "{\"errorMessages\":[\"Issue does not exist\"]}");
            return;
        }
        // Unlike JIRA, an edit sets any field without checking it, and reads only "fields", never
        // "update" operations.
        JsonNode in = mapper.readTree(ex.getRequestBody()).path("fields");
        ObjectNode stored = (ObjectNode) issue.get("fields");
        in.fields().forEachRemaining(e -> stored.set(e.getKey(), e.getValue()));
        send(ex, 204, "");
    }

    private void doTransition(HttpExchange ex, ObjectNode issue) throws IOException {
        String id = mapper.readTree(ex.getRequestBody()).path("transition").path("id").asText();
        int index = Integer.parseInt(id) - 11;
        if (index < 0 || index >= transitions.size()) {
            send(ex, 400, "{\"errorMessages\":[\"Transition id '" + id + "' is not valid for this issue.\"]}");
            return;
        }
        setStatus(issue, new ArrayList<>(transitions.values()).get(index));
        send(ex, 204, "");
    }

    /** The JQL the client sends: project in ("A","B") AND "field name" ~ "text" ORDER BY created DESC. */
    private void search(HttpExchange ex) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Matcher m = JQL.matcher(query.getOrDefault("jql", ""));
        if (!m.matches()) {
            send(ex, 400, "{\"errorMessages\":[\"Error in the JQL Query\"]}");
            return;
        }
        List<String> projectKeys = Arrays.asList(m.group(1).replace("\"", "").split(","));
        String fieldId = fields.get(m.group(2));
        if (fieldId == null) {
            send(ex, 400, "{\"errorMessages\":[\"Field '" + m.group(2) + "' does not exist.\"]}");
            return;
        }
        String text = m.group(3);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode issue : issues.values()) {
            String key = issue.get("key").asText();
            if (projectKeys.contains(key.substring(0, key.lastIndexOf('-')))
                    && issue.path("fields").path(fieldId).asText().contains(text)) {
                found.add(0, issue);
            }
        }
        int max = Integer.parseInt(query.getOrDefault("maxResults", "50"));
        // startAt is ignored and is always 0, so only the first page can be read.
        ObjectNode body = mapper.createObjectNode().put("startAt", 0).put("maxResults", max).put("total", found.size());
        ArrayNode list = body.putArray("issues");
        found.stream().limit(max).forEach(list::add);
        send(ex, 200, body);
    }

    private void setStatus(ObjectNode issue, String status) {
        ((ObjectNode) issue.get("fields")).putObject("status").put("name", status);
    }

    private static String keyOf(Map<String, Long> values, String id) {
        return values.entrySet().stream().filter(e -> String.valueOf(e.getValue()).equals(id))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : mapper.writeValueAsString(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        if (code != 204) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getenv().getOrDefault("JIRA_STUB_PORT", "9716"));
        new JiraStandIn(port, "branovia", "branovia", "OPS");
        System.out.println("JIRA stand-in listening on 127.0.0.1:" + port);
    }
}
