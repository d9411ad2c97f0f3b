/*
 * Answers its three change services from master lists fixed in the constructor and from change
 * records held only in memory, so unlike a real instance, whose lists come from its own
 * configuration, nothing here can be configured and no record outlives a restart.
 */
package stubs.symphonysummit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a Symphony Summit ITSM instance's change management web service: one JSON POST
 * endpoint whose ServiceName picks the operation. CM_GetCR_Master returns the instance's master
 * lists (priorities, risks, workgroups, categories...) and its first instance setting;
 * CM_LogOrUpdateCR logs a new change record, or updates the one its container names, after
 * checking each value against the master lists; CM_GetChangeRecordList returns the records whose
 * ids lie between the From and To ids. It listens on 127.0.0.1 only, checks the user name and
 * password sent in _ProxyDetails (it issues no API keys) and keeps the change records in memory.
 *
 * Run: java -cp (jackson-databind, -core, -annotations) stubs/symphonysummit/src/stubs/symphonysummit/SymphonySummitStandIn.java [port]
 * (default 9718, instance "IT", user "branovia" / password "branovia").
 */
public class SymphonySummitStandIn {

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String instance;
    private final String user;
    private final String password;
    private final Map<String, Object> masters = new LinkedHashMap<>();
    private final Map<String, Object> instanceSetting = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> records = new LinkedHashMap<>();
    private final Map<Integer, List<Map<String, Object>>> customFields = new LinkedHashMap<>();
    private int nextId = 1001;

    public SymphonySummitStandIn(int port, String instance, String user, String password) throws IOException {
        this.instance = instance;
        this.user = user;
        this.password = password;
        masters.put("PriorityList", texts("P1", "P2", "P3", "P4"));
        masters.put("CriticalityList", texts("High", "Medium", "Low"));
        masters.put("RiskList", texts("High", "Medium", "Low"));
        masters.put("OwnerWorkgroupList", texts("Server Operations", "Patching"));
        masters.put("AssignedWorkgroupList", texts("Server Operations", "Patching"));
        masters.put("ClassificationList", texts("Normal", "Emergency", "Standard"));
        masters.put("StatusList", texts("Requested", "On-Hold", "Approved", "Rejected", "Canceled", "Closed"));
        masters.put("ImpactList", texts("High", "Medium", "Low"));
        masters.put("ClosureCodeList", texts("Successful", "Unsuccessful"));
        List<Map<String, Object>> categories = new ArrayList<>();
        int value = 11;
        for (String category : Arrays.asList("Patching", "Software", "Hardware")) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("Text", category);
            entry.put("Value", value++);
            categories.add(entry);
        }
        masters.put("CategoryList", categories);
        List<Map<String, Object>> changeTypes = new ArrayList<>();
        for (String type : Arrays.asList("Minor", "Major")) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("SourceChangeType", type);
            changeTypes.add(entry);
        }
        masters.put("ChangeTypeList", changeTypes);
        instanceSetting.put("Sup_Function", "IT");
        instanceSetting.put("Sup_Function_Name", "Information Technology");

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of the change records, by id. */
    public synchronized Map<Integer, Map<String, Object>> getRecords() {
        Map<Integer, Map<String, Object>> copy = new LinkedHashMap<>();
        records.forEach((id, r) -> copy.put(id, new LinkedHashMap<>(r)));
        return copy;
    }

    /** The custom fields sent with a change record, in the order sent. */
    public synchronized List<Map<String, Object>> getCustomFields(int id) {
        return new ArrayList<>(customFields.getOrDefault(id, new ArrayList<>()));
    }

    /** What a change manager does in the ITSM's screen: sets a record's status. */
    public synchronized void setStatus(int id, String status) {
        records.get(id).put("Status", status);
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonNode request = mapper.readTree(ex.getRequestBody());
        JsonNode common = request.path("objCommonParameters");
        JsonNode proxy = common.path("_ProxyDetails");
        boolean authenticated = "FORM".equals(proxy.path("AuthType").asText())
                && user.equals(proxy.path("UserName").asText()) && password.equals(proxy.path("Password").asText());
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Errors", "");
        response.put("Message", "");
        response.put("OutputObject", null);
        synchronized (this) {
            if (!authenticated) {
                response.put("Errors", "Invalid credentials");
            } else if (!instance.equals(common.path("strInstance").asText())
                    && !instance.equals(common.path("objCM_ParamDetails").path("InstanceName").asText())) {
                response.put("Errors", "Instance not found");
            } else {
                String service = request.path("ServiceName").asText();
                if (service.equals("CM_GetCR_Master")) {
                    Map<String, Object> masterData = new LinkedHashMap<>();
                    masterData.put("CR_Masters", masters);
                    masterData.put("InstanceSettingList", Arrays.asList(instanceSetting));
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("MasterData", masterData);
                    response.put("OutputObject", out);
                } else if (service.equals("CM_LogOrUpdateCR")) {
                    logOrUpdate(common.path("cmParamsJSON"), response);
                } else if (service.equals("CM_GetChangeRecordList")) {
                    JsonNode details = common.path("objCM_ParamDetails");
                    int from = details.path("FrmChange_Request_Id").asInt(0);
                    int to = details.path("ToChange_Request_Id").asInt(Integer.MAX_VALUE);
                    List<Map<String, Object>> found = new ArrayList<>();
                    records.forEach((id, r) -> {
                        if (id >= from && id <= to) {
                            found.add(r);
                        }
                    });
                    response.put("OutputObject", found);
                } else {
                    response.put("Errors", "Unknown service " + service);
                }
            }
        }
        byte[] bytes = mapper.writeValueAsBytes(response);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    private void logOrUpdate(JsonNode params, Map<String, Object> response) throws IOException {
        Map<String, Object> container = mapper.readValue(params.path("CMContainerJson").asText("{}"), Map.class);
        List<Map<String, Object>> fields = params.hasNonNull("CustomFields")
                ? mapper.readValue(params.path("CustomFields").asText("[]"), List.class) : new ArrayList<>();
        String invalid = firstInvalid(container);
        if (invalid != null) {
            response.put("Errors", invalid);
            return;
        }
        Object requestedId = container.get("change_request_id");
        if (requestedId == null) {
            int id = nextId++;
            container.put("change_request_id", String.valueOf(id));
            records.put(id, container);
            customFields.put(id, fields);
            response.put("Message", "Change Record created successfully. Change Record ID - " + id);
        } else {
            Map<String, Object> record = records.get(Integer.valueOf(requestedId.toString()));
            if (record == null) {
                response.put("Errors", "Change Record " + requestedId + " not found");
                return;
            }
            record.putAll(container);
            customFields.get(Integer.valueOf(requestedId.toString())).addAll(fields);
            response.put("Message", "Change Record details are updated successfully. CHANGE RECORD ID- " + requestedId);
        }
    }

    /** A value the instance's master lists don't hold, named as the ITSM names it, or null. */
    private String firstInvalid(Map<String, Object> container) {
        String[][] checks = {{"Priority_Name", "PriorityList"}, {"Criticality_Name", "CriticalityList"}, {"Risk", "RiskList"},
                {"Classification", "ClassificationList"}, {"Status", "StatusList"}, {"Category", "CategoryList"}};
        for (String[] check : checks) {
            Object v = container.get(check[0]);
            if (v != null && ((List<Map<String, Object>>) masters.get(check[1])).stream().noneMatch(e -> v.equals(e.get("Text")))) {
                return "Invalid " + check[0] + " '" + v + "'";
            }
        }
        return null;
    }

    private static List<Map<String, Object>> texts(String... values) {
        List<Map<String, Object>> list = new ArrayList<>();
        int i = 1;
        for (String v : values) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("Text", v);
            entry.put("Value", String.valueOf(i++));
            list.add(entry);
        }
        return list;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getenv().getOrDefault("SUMMIT_STUB_PORT", "9718"));
        new SymphonySummitStandIn(port, "IT", "branovia", "branovia");
        System.out.println("Symphony Summit stand-in listening on 127.0.0.1:" + port);
    }
}
