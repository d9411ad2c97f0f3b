package stubs.servicenow;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for a ServiceNow instance's Table API (/api/now/v1/table/{table}): a change request
 * table, an import set table whose rows are transformed into change requests (coalescing on the
 * correlation id, so a second row with the same id updates the same change request), and a CMDB
 * configuration item table answering the name-prefix queries (nameSTARTSWITHx^ORnameSTARTSWITHy)
 * with offset and limit, and the maintenance schedule tables (cmn_schedule, cmn_schedule_span and
 * the servers table that points at them) that maintenance windows are read from; the Table API is
 * served under /api/now/table/ as well. It listens on 127.0.0.1 only, asks for HTTP basic authentication of its
 * one user, and keeps every record in memory. New change requests wait for approval
 * ("approval": "requested"); an approver's decision is a PUT of the approval field.
 *
 * Run: java -cp (jackson-databind, -core, -annotations) stubs/servicenow/src/stubs/servicenow/ServiceNowStandIn.java [port]
 * (default 9717, user "branovia" / password "branovia", tables change_request, u_branovia_import, cmdb_ci).
 */
public class ServiceNowStandIn {

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String authorization;
    private final String ticketTable;
    private final String importTable;
    private final String ciTable;
    private final String correlationField;
    private final Map<String, Map<String, Map<String, Object>>> tables = new LinkedHashMap<>();
    private int nextNumber = 1;

    public ServiceNowStandIn(int port, String user, String password, String ticketTable, String importTable,
                             String ciTable, String correlationField) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.ticketTable = ticketTable;
        this.importTable = importTable;
        this.ciTable = ciTable;
        this.correlationField = correlationField;
        tables.put(ticketTable, new LinkedHashMap<>());
        tables.put(importTable, new LinkedHashMap<>());
        tables.put(ciTable, new LinkedHashMap<>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String table : new String[] {"cmn_schedule", "cmn_schedule_span", "u_physical_server"}) {
            tables.put(table, new LinkedHashMap<>());
        }
        server.createContext("/api/now/v1/table/", this::handle);
        server.createContext("/api/now/table/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of the records of a table, by sys_id. */
    public synchronized Map<String, Map<String, Object>> getRecords(String table) {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        tables.get(table).forEach((id, record) -> copy.put(id, new LinkedHashMap<>(record)));
        return copy;
    }

    /** What an approver does in ServiceNow's screen: sets a field of a record. */
    public synchronized void setField(String table, String sysId, String field, Object value) {
        tables.get(table).get(sysId).put(field, value);
    }

    /** Adds a configuration item to the CMDB, as discovery would. */
    public synchronized String addConfigurationItem(String name, String ipAddress) {
        Map<String, Object> ci = new LinkedHashMap<>();
        ci.put("name", name);
        ci.put("ip_address", ipAddress);
        return insert(ciTable, ci);
    }

    /** Adds a record to a table (made when missing), as ServiceNow's screens would; gives its sys_id. */
    public synchronized String addRecord(String table, Map<String, Object> fields) {
        tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
        return insert(table, new LinkedHashMap<>(fields));
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, error("User Not Authenticated", "Required to provide Auth information"));
            return;
        }
        String[] path = ex.getRequestURI().getPath().replaceFirst("^/api/now/(v1/)?table/", "").split("/");
        Map<String, Map<String, Object>> table = tables.get(path[0]);
        if (table == null) {
            send(ex, 400, error("Invalid table " + path[0], null));
            return;
        }
        String method = ex.getRequestMethod();
        synchronized (this) {
            if (method.equals("GET") && path.length == 1) {
                query(ex, path[0], table);
            } else if (method.equals("POST") && path.length == 1) {
                Map<String, Object> fields = mapper.readValue(ex.getRequestBody(), Map.class);
                if (path[0].equals(importTable)) {
                    send(ex, 201, result(transform(fields)));
                } else {
                    send(ex, 201, result(table.get(insert(path[0], fields))));
                }
            } else if ((method.equals("PUT") || method.equals("PATCH")) && path.length == 2) {
                Map<String, Object> record = table.get(path[1]);
                if (record == null) {
                    send(ex, 404, error("No Record found", "Record doesn't exist or ACL restricts the record retrieval"));
                    return;
                }
                record.putAll(mapper.readValue(ex.getRequestBody(), Map.class));
                send(ex, 200, result(record));
            } else if (method.equals("GET") && path.length == 2 && table.containsKey(path[1])) {
                send(ex, 200, result(table.get(path[1])));
            } else {
                send(ex, 400, error("Method not supported", method + " " + ex.getRequestURI().getPath()));
            }
        }
    }

    /**
     * The import set row is kept, and its fields are written into the change request that has the
     * same correlation id, or into a new one.
     */
    private Map<String, Object> transform(Map<String, Object> fields) {
        Map<String, Object> row = new LinkedHashMap<>(fields);
        Object correlationId = fields.get(correlationField);
        Map<String, Object> target = correlationId == null ? null : tables.get(ticketTable).values().stream()
                .filter(r -> correlationId.equals(r.get(correlationField))).findFirst().orElse(null);
        if (target == null) {
            String sysId = insert(ticketTable, new LinkedHashMap<>(fields));
            target = tables.get(ticketTable).get(sysId);
            row.put("sys_import_state", "inserted");
        } else {
            target.putAll(fields);
            row.put("sys_import_state", "updated");
        }
        row.put("sys_target_table", ticketTable);
        row.put("sys_target_sys_id", target.get("sys_id"));
        insert(importTable, row);
        return row;
    }

    private String insert(String table, Map<String, Object> fields) {
        String sysId = UUID.randomUUID().toString().replace("-", "");
        fields.put("sys_id", sysId);
        if (table.equals(ticketTable)) {
            fields.put("number", String.format("CHG%07d", nextNumber++));
            fields.putIfAbsent("approval", "requested");
            fields.putIfAbsent("state", "-5");
        }
        tables.get(table).put(sysId, fields);
        return sysId;
    }

    /**
     * Field=value pairs filter by equality; sysparm_query takes OR-ed nameSTARTSWITH terms;
     * sysparm_offset, sysparm_limit and sysparm_fields page and trim the result.
     */
    private void query(HttpExchange ex, String tableName, Map<String, Map<String, Object>> table) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> record : table.values()) {
            boolean matches = true;
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (p.getKey().startsWith("sysparm_")) {
                    continue;
                }
                matches &= p.getValue().equals(String.valueOf(record.get(p.getKey())));
            }
            String q = params.get("sysparm_query");
            if (q != null && !q.isEmpty()) {
                boolean any = false;
                for (String term : q.split("\\^OR")) {
                    if (!term.startsWith("nameSTARTSWITH")) {
                        send(ex, 400, error("Unsupported query term " + term, null));
                        return;
                    }
                    any |= String.valueOf(record.get("name")).toLowerCase().startsWith(term.substring("nameSTARTSWITH".length()).toLowerCase());
                }
                matches &= any;
            }
            if (matches) {
                found.add(record);
            }
        }
        int offset = Integer.parseInt(params.getOrDefault("sysparm_offset", "0"));
        int limit = Integer.parseInt(params.getOrDefault("sysparm_limit", "10000"));
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            Map<String, Object> record = new LinkedHashMap<>(found.get(i));
            if (params.containsKey("sysparm_fields")) {
                record.keySet().retainAll(java.util.Arrays.asList(params.get("sysparm_fields").split(",")));
            }
            page.add(record);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("result", page);
        send(ex, 200, body);
    }

    private static Map<String, Object> result(Map<String, Object> record) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("result", record);
        return body;
    }

    private ObjectNode error(String message, String detail) {
        ObjectNode body = mapper.createObjectNode();
        body.putObject("error").put("message", message).put("detail", detail);
        body.put("status", "failure");
        return body;
    }

    private void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getenv().getOrDefault("SERVICENOW_STUB_PORT", "9717"));
        new ServiceNowStandIn(port, "branovia", "branovia", "change_request", "u_branovia_import", "cmdb_ci", "correlation_id");
        System.out.println("ServiceNow stand-in listening on 127.0.0.1:" + port);
    }
}
