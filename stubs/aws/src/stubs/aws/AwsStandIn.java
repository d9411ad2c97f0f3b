package stubs.aws;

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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the AWS services the usage metering reporters reach: the EC2 instance metadata
 * service (instance id, product codes, region, instance-profile credentials), the AWS Marketplace
 * Metering API (MeterUsage, JSON 1.1 protocol) and the hosted usage collector (HTTP GET with the
 * counts as query parameters). It listens on 127.0.0.1 only and keeps what it is sent in memory;
 * GET /usage lists the accepted metering records and hosted reports.
 *
 * Run: java stubs/aws/src/stubs/aws/AwsStandIn.java [port] [productCode ...] (default 9714, one product code "branovia-pc").
 */
public class AwsStandIn {

    private static final Pattern DIMENSION = Pattern.compile("1agent|[2-7]agents|8agents_or_more");

    private final HttpServer server;
    private final String instanceId = "i-" + UUID.randomUUID().toString().replace("-", "").substring(0, 17);
    private final Set<String> productCodes;
    private final List<Map<String, String>> meteringRecords = new ArrayList<>();
    private final List<Map<String, String>> hostedReports = new ArrayList<>();

    public AwsStandIn(int port, String... productCodes) throws IOException {
        this.productCodes = new HashSet<>(Arrays.asList(productCodes));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/latest/api/token", ex -> send(ex, 200, UUID.randomUUID().toString()));
        server.createContext("/latest/meta-data/instance-id", ex -> send(ex, 200, instanceId));
        server.createContext("/latest/meta-data/product-codes", ex -> send(ex, 200, String.join("\n", this.productCodes)));
        server.createContext("/latest/dynamic/instance-identity/document", ex -> send(ex, 200,
                "{\"region\":\"us-east-1\",\"instanceId\":\"" + instanceId + "\"}"));
        server.createContext("/latest/meta-data/iam/security-credentials/", this::credentials);
        server.createContext("/reportUsage", this::hostedReport);
        server.createContext("/usage", this::usage);
        server.createContext("/", this::meterUsage);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> getMeteringRecords() {
        return new ArrayList<>(meteringRecords);
    }

    public synchronized List<Map<String, String>> getHostedReports() {
        return new ArrayList<>(hostedReports);
    }

    private void credentials(HttpExchange ex) throws IOException {
        String role = ex.getRequestURI().getPath().substring("/latest/meta-data/iam/security-credentials/".length());
        if (role.isEmpty()) {
            send(ex, 200, "metering-role");
        } else if (role.equals("metering-role")) {
            send(ex, 200, "{\"Code\":\"Success\",\"Type\":\"AWS-HMAC\",\"AccessKeyId\":\"ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase()
                    + "\",\"SecretAccessKey\":\"" + UUID.randomUUID() + "\",\"Token\":\"" + UUID.randomUUID()
                    + "\",\"Expiration\":\"" + java.time.Instant.now().plusSeconds(6 * 3600) + "\"}");
        } else {
            send(ex, 404, "");
        }
    }

    /** MeterUsage: checks the product code and the dimension, keeps the record and answers its id. */
    private void meterUsage(HttpExchange ex) throws IOException {
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        if (!"POST".equals(ex.getRequestMethod()) || target == null || !target.endsWith(".MeterUsage")) {
            send(ex, 404, "");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> request = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"([^\"]*)\"|[^,}]+)").matcher(body);
        while (m.find()) {
            request.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2).trim());
        }
        if (!productCodes.contains(request.get("ProductCode"))) {
            error(ex, "InvalidProductCodeException", "Product code " + request.get("ProductCode") + " is not known");
        } else if (request.get("UsageDimension") == null || !DIMENSION.matcher(request.get("UsageDimension")).matches()) {
            error(ex, "InvalidUsageDimensionException", "Usage dimension " + request.get("UsageDimension") + " is not known");
        } else {
            String id = UUID.randomUUID().toString();
            request.put("MeteringRecordId", id);
            if (!"true".equals(request.get("DryRun"))) {
                synchronized (this) {
                    meteringRecords.add(request);
                }
            }
            ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
            send(ex, 200, "{\"MeteringRecordId\":\"" + id + "\"}");
        }
    }

    /** The hosted collector: a report needs a customer id or an instance id. */
    private void hostedReport(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (!params.containsKey("cid") && !params.containsKey("iid")) {
            send(ex, 400, "cid or iid is required");
            return;
        }
        synchronized (this) {
            hostedReports.add(params);
        }
        send(ex, 200, "ok");
    }

    private void usage(HttpExchange ex) throws IOException {
        send(ex, 200, "{\"metering\":" + toJson(getMeteringRecords()) + ",\"hosted\":" + toJson(getHostedReports()) + "}");
    }

    private static String toJson(List<Map<String, String>> rows) {
        StringBuilder b = new StringBuilder("[");
        for (Map<String, String> row : rows) {
            b.append(b.length() > 1 ? "," : "").append('{');
            int i = 0;
            for (Map.Entry<String, String> e : row.entrySet()) {
                b.append(i++ > 0 ? "," : "").append('"').append(e.getKey()).append("\":\"")
                        .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            b.append('}');
        }
        return b.append(']').toString();
    }

    private static void error(HttpExchange ex, String type, String message) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        ex.getResponseHeaders().set("x-amzn-ErrorType", type);
        send(ex, 400, "{\"__type\":\"" + type + "\",\"message\":\"" + message + "\"}");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9714;
        String[] codes = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"branovia-pc"};
        AwsStandIn standIn = new AwsStandIn(port, codes);
        System.out.println("AWS stand-in listening on 127.0.0.1:" + standIn.getPort());
    }
}
