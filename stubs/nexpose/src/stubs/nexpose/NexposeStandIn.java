/*
 * Serves a small part of the InsightVM API v3 from one JSON tree behind basic authentication.
 * Handlers read that tree under the object's lock, and report generation keeps its CSV results in
 * a separate map.
 */
package stubs.nexpose;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a Nexpose (InsightVM) console's API v3 (/api/3): paged assets with their
 * vulnerability counts, each asset's vulnerabilities, each vulnerability's references, and report
 * configurations - read, replaced (PUT), generated over their asset scope, with the generation's
 * status and its CSV output (one line per asset and vulnerability). It listens on 127.0.0.1 only,
 * asks for HTTP basic authentication of its one user and answers from the assets, vulnerabilities
 * and reports it holds: they are added through its methods, or read at start from a JSON file of
 * the same shape as {@link #toJson()}.
 *
 * Run: java -cp (jackson-databind, -core, -annotations) stubs/nexpose/src/stubs/nexpose/NexposeStandIn.java [port] [data.json]
 * (default 9720, user "branovia" / password "branovia").
 */
public class NexposeStandIn {

    private static final Pattern PAGED = Pattern.compile("(?:^|&)(page|size)=(\\d+)");

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String authorization;
    private ObjectNode data = mapper.createObjectNode();
    /** Generated report outputs by "reportId/instanceId". */
    private final Map<String, String> outputs = new LinkedHashMap<>();
    private int nextInstance = 1;

    public NexposeStandIn(int port, String user, String password) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        data.putArray("assets");
        data.putArray("vulnerabilities");
        data.putArray("reports");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/3/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** All it holds: assets (with their vulnerability ids), vulnerabilities (with references) and reports. */
    public synchronized ObjectNode toJson() {
        return data.deepCopy();
    }

    public synchronized void load(File file) throws IOException {
        data = (ObjectNode) mapper.readTree(file);
    }

    /** A vulnerability; severity is Moderate, Severe or Critical; references are "source:reference" pairs. */
    public synchronized void addVulnerability(String id, String title, String severity, boolean exploit, String... references) {
        ObjectNode v = ((ArrayNode) data.get("vulnerabilities")).addObject().put("id", id).put("title", title)
                .put("severity", severity).put("exploit", exploit);
        ArrayNode refs = v.putArray("references");
        for (String reference : references) {
            String[] parts = reference.split(":", 2);
            refs.addObject().put("source", parts[0]).put("reference", parts[1]);
        }
    }

    public synchronized void addAsset(long id, String ip, String hostName, String os, String architecture, String... vulnerabilityIds) {
        ObjectNode asset = ((ArrayNode) data.get("assets")).addObject().put("id", id).put("ip", ip).put("hostName", hostName)
                .put("os", os).put("architecture", architecture);
        ArrayNode vulns = asset.putArray("vulnerabilities");
        for (String v : vulnerabilityIds) {
            vulns.add(v);
        }
    }

    public synchronized void addReport(int id, String name, String format) {
        ObjectNode report = ((ArrayNode) data.get("reports")).addObject().put("id", id).put("name", name).put("format", format)
                .put("template", "audit-report");
        report.putObject("scope").putArray("assets");
        report.putArray("history");
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, message(401, "Unauthorized", "Authentication is required"));
            return;
        }
        String[] path = ex.getRequestURI().getPath().substring("/api/3/".length()).split("/");
        String method = ex.getRequestMethod();
        synchronized (this) {
            if (path[0].equals("assets") && path.length == 1) {
                List<JsonNode> assets = new ArrayList<>();
                data.get("assets").forEach(a -> assets.add(assetResource(a)));
                sendPage(ex, assets);
            } else if (path[0].equals("assets") && path.length == 3 && path[2].equals("vulnerabilities")) {
                JsonNode asset = find("assets", path[1]);
                if (asset == null) {
                    send(ex, 404, message(404, "NotFound", "The resource was not found"));
                    return;
                }
                List<JsonNode> vulns = new ArrayList<>();
                // Every entry has the status "vulnerable" and carries only an id, unlike the
                // fuller results of InsightVM.
                asset.get("vulnerabilities").forEach(v -> vulns.add(mapper.createObjectNode().put("id", v.asText()).put("status", "vulnerable")));
                sendPage(ex, vulns);
            } else if (path[0].equals("vulnerabilities") && path.length == 3 && path[2].equals("references")) {
                JsonNode v = find("vulnerabilities", path[1]);
                if (v == null) {
                    send(ex, 404, message(404, "NotFound", "The resource was not found"));
                    return;
                }
                List<JsonNode> refs = new ArrayList<>();
                v.get("references").forEach(refs::add);
                sendPage(ex, refs);
            } else if (path[0].equals("reports")) {
                reports(ex, path, method);
            } else {
                send(ex, 404, message(404, "NotFound", "The resource was not found"));
            }
        }
    }

    private void reports(HttpExchange ex, String[] path, String method) throws IOException {
        if (path.length == 1) {
            List<JsonNode> reports = new ArrayList<>();
            data.get("reports").forEach(r -> reports.add(reportResource(r)));
            sendPage(ex, reports);
            return;
        }
        ObjectNode report = (ObjectNode) find("reports", path[1]);
        if (report == null) {
            send(ex, 404, message(404, "NotFound", "The resource was not found"));
        } else if (path.length == 2 && method.equals("GET")) {
            send(ex, 200, reportResource(report));
        } else if (path.length == 2 && method.equals("PUT")) {
            JsonNode in = mapper.readTree(ex.getRequestBody());
            if (!in.hasNonNull("name") || !in.hasNonNull("format")) {
                send(ex, 400, message(400, "BadRequest", "The report name and format are required"));
                return;
            }
            for (String field : new String[]{"name", "format", "template", "scope"}) {
                if (in.has(field)) {
                    report.set(field, in.get(field));
                }
            }
            send(ex, 200, mapper.createObjectNode());
        } else if (path.length == 3 && path[2].equals("generate") && method.equals("POST")) {
            if (report.path("scope").path("assets").size() == 0) {
                send(ex, 400, message(400, "BadRequest", "The report has no assets in its scope"));
                return;
            }
            // Generation runs at once and is recorded as complete, whereas InsightVM generates
            // reports asynchronously and reports progress while it runs.
            int instance = nextInstance++;
            // The output is always this CSV, whatever the report's format or template says.
            outputs.put(report.get("id").asText() + "/" + instance, csv(report));
            ((ArrayNode) report.get("history")).addObject().put("id", instance).put("status", "complete");
            send(ex, 200, mapper.createObjectNode().put("id", instance));
        } else if (path.length >= 4 && path[2].equals("history")) {
            String output = outputs.get(path[1] + "/" + path[3]);
            if (output == null) {
                send(ex, 404, message(404, "NotFound", "The resource was not found"));
            } else if (path.length == 5 && path[4].equals("output")) {
                byte[] bytes = output.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/csv");
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
                ex.close();
            } else {
                // Always reports "complete", with no other history details.
                send(ex, 200, mapper.createObjectNode().put("id", Integer.parseInt(path[3])).put("status", "complete"));
            }
        } else {
            send(ex, 404, message(404, "NotFound", "The resource was not found"));
        }
    }

    /** One line per asset of the report's scope and vulnerability found on it. */
    private String csv(JsonNode report) {
        StringBuilder out = new StringBuilder("Asset IP Address,Asset Names,Vulnerability ID,Vulnerability Title,Vulnerability Severity Level\n");
        for (JsonNode assetId : report.path("scope").path("assets")) {
            JsonNode asset = find("assets", assetId.asText());
            if (asset == null) {
                continue;
            }
            for (JsonNode vId : asset.get("vulnerabilities")) {
                JsonNode v = find("vulnerabilities", vId.asText());
                out.append(asset.get("ip").asText()).append(',').append(asset.get("hostName").asText()).append(',')
                        .append(v.get("id").asText()).append(",\"").append(v.get("title").asText()).append("\",")
                        .append(v.get("severity").asText()).append('\n');
            }
        }
        return out.toString();
    }

    private ObjectNode assetResource(JsonNode asset) {
        ObjectNode r = mapper.createObjectNode().put("id", asset.get("id").asLong()).put("ip", asset.get("ip").asText())
                .put("hostName", asset.get("hostName").asText()).put("os", asset.get("os").asText());
        r.putObject("osFingerprint").put("description", asset.get("os").asText()).put("architecture", asset.get("architecture").asText());
        JsonNode ids = asset.get("vulnerabilities");
        if (ids.size() > 0) {
            int critical = 0, severe = 0, moderate = 0, exploits = 0;
            double risk = 0;
            for (JsonNode id : ids) {
                JsonNode v = find("vulnerabilities", id.asText());
                String severity = v.get("severity").asText();
                critical += severity.equals("Critical") ? 1 : 0;
                severe += severity.equals("Severe") ? 1 : 0;
                moderate += severity.equals("Moderate") ? 1 : 0;
                exploits += v.get("exploit").asBoolean() ? 1 : 0;
                // Risk is a fixed sum per vulnerability, not InsightVM's risk strategy; for
                // example, one Critical plus one Moderate vulnerability gives 900 + 100 = 1000.
                risk += severity.equals("Critical") ? 900 : severity.equals("Severe") ? 500 : 100;
            }
            r.put("riskScore", risk);
            r.putObject("vulnerabilities").put("critical", critical).put("severe", severe).put("moderate", moderate)
                    .put("exploits", exploits).put("malwareKits", 0).put("total", ids.size());
        }
        return r;
    }

    private ObjectNode reportResource(JsonNode report) {
        ObjectNode r = mapper.createObjectNode().put("id", report.get("id").asInt()).put("name", report.get("name").asText())
                .put("format", report.get("format").asText()).put("template", report.path("template").asText());
        r.set("scope", report.get("scope").deepCopy());
        return r;
    }

    private JsonNode find(String list, String id) {
        for (JsonNode item : data.get(list)) {
            if (item.get("id").asText().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private void sendPage(HttpExchange ex, List<JsonNode> items) throws IOException {
        int page = 0;
        int size = 10;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            Matcher m = PAGED.matcher(query);
            while (m.find()) {
                if (m.group(1).equals("page")) {
                    page = Integer.parseInt(m.group(2));
                } else {
                    size = Math.max(1, Integer.parseInt(m.group(2)));
                }
            }
        }
        ObjectNode body = mapper.createObjectNode();
        ArrayNode resources = body.putArray("resources");
        for (int i = page * size; i < items.size() && i < (page + 1) * size; i++) {
            resources.add(items.get(i));
        }
        body.putObject("page").put("number", page).put("size", size)
                .put("totalPages", (items.size() + size - 1) / size).put("totalResources", items.size());
        send(ex, 200, body);
    }

    private ObjectNode message(int status, String code, String text) {
        return mapper.createObjectNode().put("status", status).put("message", text).put("code", code);
    }

    private void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getenv().getOrDefault("NEXPOSE_STUB_PORT", "9720"));
        NexposeStandIn standIn = new NexposeStandIn(port, "branovia", "branovia");
        if (args.length > 1) {
            standIn.load(new File(args[1]));
        }
        System.out.println("Nexpose stand-in listening on 127.0.0.1:" + port);
    }
}
