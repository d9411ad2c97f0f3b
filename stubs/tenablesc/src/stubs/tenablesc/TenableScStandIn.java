/*
 * Serves only the plugin family list, the repository list and cumulative vulnerability analysis,
 * all from data held in memory; a real server offers many more resources under /rest, and here
 * each of them gets a 404.
 */
package stubs.tenablesc;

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
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for a Tenable.sc server's REST API (/rest): the plugin family and repository lists,
 * and the cumulative vulnerability analysis (POST /rest/analysis) with its three tools - sumip
 * (one row per asset with its severity counts and score), listvuln (one row per finding) and
 * vulndetails (findings with the plugin's details) - filtered by ip (a comma list), dnsName,
 * repository, pluginID (a comma list) and lastSeen ("0:days"), sorted by sortField/sortDir and
 * paged by startOffset/endOffset. It listens on 127.0.0.1 only, asks for the x-apikey header of its
 * one key pair, and answers from the assets, plugins and findings it holds: they are added through
 * its methods, or read at start from a JSON file of the same shape as {@link #toJson()}.
 *
 * Run: java -cp (jackson-databind, -core, -annotations) stubs/tenablesc/src/stubs/tenablesc/TenableScStandIn.java [port] [data.json]
 * (default 9719, access key "branovia", secret key "branovia").
 */
public class TenableScStandIn {

    private static final String[] SEVERITIES = {"Info", "Low", "Medium", "High", "Critical"};
    private static final int[] SEVERITY_WEIGHTS = {0, 1, 3, 10, 40};

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String apiKey;
    private ObjectNode data = mapper.createObjectNode();

    public TenableScStandIn(int port, String accessKey, String secretKey) throws IOException {
        this.apiKey = "accessKey=" + accessKey + ";secretKey=" + secretKey;
        for (String list : Arrays.asList("families", "repositories", "plugins", "assets")) {
            data.putArray(list);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** All it holds: families, repositories, plugins and assets (each asset with its findings' plugin ids). */
    public synchronized ObjectNode toJson() {
        return data.deepCopy();
    }

    public synchronized void load(File file) throws IOException {
        data = (ObjectNode) mapper.readTree(file);
    }

    public synchronized void addFamily(String id, String name) {
        ((ArrayNode) data.get("families")).addObject().put("id", id).put("name", name);
    }

    public synchronized void addRepository(String id, String name) {
        ((ArrayNode) data.get("repositories")).addObject().put("id", id).put("name", name);
    }

    /** A plugin of a family; severity is 0 (Info) to 4 (Critical); cve is a comma list. */
    public synchronized void addPlugin(String pluginId, String name, String familyId, int severity, String cve, String cvssV3BaseScore) {
        ((ArrayNode) data.get("plugins")).addObject().put("pluginID", pluginId).put("name", name).put("pluginName", name)
                .put("family", familyId).put("severity", severity).put("cve", cve).put("cvssV3BaseScore", cvssV3BaseScore)
                .put("xref", "").put("synopsis", name).put("solution", "Apply the vendor's update.");
    }

    /** An asset of a repository, last seen that many days ago, with the plugins found on it. */
    public synchronized void addAsset(String repositoryId, String ip, String dnsName, String osCPE, int lastSeenDaysAgo, String... pluginIds) {
        ObjectNode asset = ((ArrayNode) data.get("assets")).addObject().put("repository", repositoryId).put("ip", ip)
                .put("dnsName", dnsName).put("netbiosName", dnsName.split("\\.")[0].toUpperCase()).put("osCPE", osCPE)
                .put("lastSeen", System.currentTimeMillis() / 1000 - TimeUnit.DAYS.toSeconds(lastSeenDaysAgo));
        ArrayNode findings = asset.putArray("findings");
        Arrays.stream(pluginIds).forEach(findings::add);
    }

    /** Drops the assets of that IP, as when a host leaves the scanned networks. */
    public synchronized void removeAsset(String ip) {
        ArrayNode assets = (ArrayNode) data.get("assets");
        for (int i = assets.size() - 1; i >= 0; i--) {
            if (assets.get(i).get("ip").asText().equals(ip)) {
                assets.remove(i);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("x-apikey"))) {
            send(ex, 403, error(74, "Invalid API key"));
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/rest".length());
        synchronized (this) {
            if (path.equals("/pluginFamily") && ex.getRequestMethod().equals("GET")) {
                send(ex, 200, ok(data.get("families").deepCopy()));
            } else if (path.equals("/repository") && ex.getRequestMethod().equals("GET")) {
                send(ex, 200, ok(data.get("repositories").deepCopy()));
            } else if (path.equals("/analysis") && ex.getRequestMethod().equals("POST")) {
                analysis(ex, mapper.readTree(ex.getRequestBody()));
            } else {
                send(ex, 404, error(143, "Invalid resource " + path));
            }
        }
    }

    private void analysis(HttpExchange ex, JsonNode request) throws IOException {
        JsonNode query = request.path("query");
        String tool = query.path("tool").asText();
        // A real server also runs other analysis types and other source types, such as patched or
        // individual; here each of these is refused with a 400.
        if (!request.path("type").asText().equals("vuln") || !request.path("sourceType").asText().equals("cumulative")) {
            send(ex, 400, error(146, "Only cumulative vulnerability analysis is supported"));
            return;
        }
        List<JsonNode> assets = new ArrayList<>();
        Set<String> pluginFilter = null;
        for (JsonNode asset : data.get("assets")) {
            assets.add(asset);
        }
        for (JsonNode filter : query.path("filters")) {
            String name = filter.path("filterName").asText();
            JsonNode value = filter.path("value");
            switch (name) {
                case "ip":
                    List<String> ips = Arrays.asList(value.asText().split(","));
                    assets.removeIf(a -> !ips.contains(a.get("ip").asText()));
                    break;
                case "dnsName":
                    assets.removeIf(a -> !a.get("dnsName").asText().equals(value.asText()));
                    break;
                case "repository":
                    Set<String> repos = new LinkedHashSet<>();
                    value.forEach(r -> repos.add(r.path("id").asText()));
                    assets.removeIf(a -> !repos.contains(a.get("repository").asText()));
                    break;
                case "lastSeen":
                    // Only the number after the colon is read, so the start of the range is
                    // ignored: "3:30" keeps every asset seen within the last 30 days, where a real
                    // server would keep only those last seen between 3 and 30 days ago.
                    long days = Long.parseLong(value.asText().split(":")[1]);
                    long since = System.currentTimeMillis() / 1000 - TimeUnit.DAYS.toSeconds(days);
                    assets.removeIf(a -> a.get("lastSeen").asLong() < since);
                    break;
                case "pluginID":
                    pluginFilter = new LinkedHashSet<>(Arrays.asList(value.asText().split(",")));
                    break;
                // Any filter other than these five is refused, whereas a real server accepts many
                // more, such as severity.
                default:
                    send(ex, 400, error(146, "Unsupported filter " + name));
                    return;
            }
        }
        List<ObjectNode> rows = new ArrayList<>();
        for (JsonNode asset : assets) {
            if (tool.equals("sumip")) {
                rows.add(assetRow(asset));
            } else if (tool.equals("listvuln") || tool.equals("vulndetails")) {
                for (JsonNode pluginId : asset.get("findings")) {
                    if (pluginFilter == null || pluginFilter.contains(pluginId.asText())) {
                        rows.add(findingRow(asset, plugin(pluginId.asText()), tool.equals("vulndetails")));
                    }
                }
            } else {
                // Only sumip, listvuln and vulndetails are built; other tools that a real server
                // offers, such as sumid, get a 400 here.
                send(ex, 400, error(146, "Unsupported tool " + tool));
                return;
            }
        }
        String sortField = request.path("sortField").asText();
        Comparator<ObjectNode> order = Comparator.comparing(r -> r.path(sortField).asText(),
                Comparator.comparing((String v) -> v.matches("\\d+(\\.\\d+)?") ? Double.parseDouble(v) : Double.NaN)
                        .thenComparing(Comparator.naturalOrder()));
        rows.sort("desc".equals(request.path("sortDir").asText()) ? order.reversed() : order);
        int start = Math.min(request.path("startOffset").asInt(), rows.size());
        int end = Math.max(start, Math.min(request.path("endOffset").asInt(), rows.size()));
        ObjectNode response = mapper.createObjectNode().put("totalRecords", String.valueOf(rows.size()))
                .put("returnedRecords", end - start).put("startOffset", String.valueOf(start)).put("endOffset", String.valueOf(end));
        ArrayNode results = response.putArray("results");
        rows.subList(start, end).forEach(results::add);
        send(ex, 200, ok(response));
    }

    private ObjectNode assetRow(JsonNode asset) {
        int[] counts = new int[SEVERITIES.length];
        int score = 0;
        for (JsonNode pluginId : asset.get("findings")) {
            int severity = plugin(pluginId.asText()).get("severity").asInt();
            counts[severity]++;
            score += SEVERITY_WEIGHTS[severity];
        }
        ObjectNode row = mapper.createObjectNode().put("ip", asset.get("ip").asText()).put("dnsName", asset.get("dnsName").asText())
                .put("netbiosName", asset.get("netbiosName").asText()).put("osCPE", asset.get("osCPE").asText())
                .put("score", String.valueOf(score)).put("total", String.valueOf(asset.get("findings").size()));
        for (int i = 0; i < SEVERITIES.length; i++) {
            row.put("severity" + SEVERITIES[i], String.valueOf(counts[i]));
        }
        row.set("repository", named("repositories", asset.get("repository").asText()));
        return row;
    }

    private ObjectNode findingRow(JsonNode asset, JsonNode plugin, boolean details) {
        int severity = plugin.get("severity").asInt();
        ObjectNode row = mapper.createObjectNode().put("pluginID", plugin.get("pluginID").asText()).put("name", plugin.get("name").asText())
                .put("ip", asset.get("ip").asText()).put("dnsName", asset.get("dnsName").asText());
        row.putObject("severity").put("id", String.valueOf(severity)).put("name", SEVERITIES[severity])
                .put("description", SEVERITIES[severity] + " Severity");
        row.set("repository", named("repositories", asset.get("repository").asText()));
        row.set("family", named("families", plugin.get("family").asText()));
        if (details) {
            row.put("pluginName", plugin.get("pluginName").asText()).put("cve", plugin.get("cve").asText())
                    .put("cvssV3BaseScore", plugin.get("cvssV3BaseScore").asText()).put("xref", plugin.get("xref").asText())
                    .put("synopsis", plugin.get("synopsis").asText()).put("solution", plugin.get("solution").asText())
                    .put("riskFactor", SEVERITIES[severity]);
        }
        return row;
    }

    private JsonNode plugin(String pluginId) {
        for (JsonNode plugin : data.get("plugins")) {
            if (plugin.get("pluginID").asText().equals(pluginId)) {
                return plugin;
            }
        }
        throw new IllegalStateException("Unknown plugin " + pluginId);
    }

    private ObjectNode named(String list, String id) {
        for (JsonNode item : data.get(list)) {
            if (item.get("id").asText().equals(id)) {
                return item.deepCopy();
            }
        }
        return mapper.createObjectNode().put("id", id).put("name", "");
    }

    private ObjectNode ok(JsonNode response) {
        ObjectNode body = mapper.createObjectNode().put("type", "regular");
        body.set("response", response);
        body.put("error_code", 0).put("error_msg", "");
        body.putArray("warnings");
        return body;
    }

    private ObjectNode error(int code, String message) {
        ObjectNode body = mapper.createObjectNode().put("type", "regular");
        body.putArray("response");
        body.put("error_code", code).put("error_msg", message);
        body.putArray("warnings");
        return body;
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
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getenv().getOrDefault("TENABLE_STUB_PORT", "9719"));
        TenableScStandIn standIn = new TenableScStandIn(port, "branovia", "branovia");
        if (args.length > 1) {
            standIn.load(new File(args[1]));
        }
        System.out.println("Tenable.sc stand-in listening on 127.0.0.1:" + port);
    }
}
