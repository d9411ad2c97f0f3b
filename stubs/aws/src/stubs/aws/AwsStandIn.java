/*
 * Serves, from one HTTP server on the loopback address, instance metadata paths, MeterUsage,
 * hosted usage reports and signed EC2, STS and Organizations calls, keeping accounts, key pairs,
 * instances and accepted records in memory. The catch-all "/" handler takes only POSTs. It routes
 * MeterUsage by X-Amz-Target before any signature check, then runs authenticate, which yields the
 * caller's key pair or a reason string. Organizations calls are routed by target, and EC2 and STS
 * calls by the form's Action. Keys from addAccount and from AssumeRole share one map, so
 * assumed-role keys sign later calls, and the first account added becomes the management account.
 */
package stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the AWS services the usage metering reporters reach: the EC2 instance metadata
 * service (instance id, product codes, region, instance-profile credentials), the AWS Marketplace
 * Metering API (MeterUsage, JSON 1.1 protocol) and the hosted usage collector (HTTP GET with the
 * counts as query parameters). It listens on 127.0.0.1 only and keeps what it is sent in memory;
 * GET /usage lists the accepted metering records and hosted reports.
 *
 * It also stands in for what AWS discovery calls: EC2 (DescribeRegions, DescribeInstances,
 * GetPasswordData; query protocol, XML answers), STS (GetCallerIdentity, AssumeRole) and
 * Organizations (ListAccounts, JSON 1.1), answering from the accounts and instances it is given
 * (addAccount, addInstance, removeInstance). Requests must carry an AWS Signature Version 4 made with a known key
 * pair; every region's endpoint is this server under /ec2/{region}/.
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
    private final List<String> regions;
    /** access key -> key pair (long-term keys of the accounts and the temporary ones of assumed roles) */
    private final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
    /** account id -> account, the first one added being the organization's management account */
    private final Map<String, Account> accounts = new java.util.concurrent.ConcurrentSkipListMap<>();
    private final List<Ec2Instance> instances = new CopyOnWriteArrayList<>();
    private volatile String managementAccountId;

    public AwsStandIn(int port, String... productCodes) throws IOException {
        this.productCodes = new HashSet<>(Arrays.asList(productCodes));
        this.regions = List.of("us-east-1", "eu-west-1");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The token path answers any method with a fresh token, and no metadata path asks for one,
        // whereas IMDSv2 issues tokens only on a PUT carrying a TTL header.
        server.createContext("/latest/api/token", ex -> send(ex, 200, UUID.randomUUID().toString()));
        server.createContext("/latest/meta-data/instance-id", ex -> send(ex, 200, instanceId));
        server.createContext("/latest/meta-data/product-codes", ex -> send(ex, 200, String.join("\n", this.productCodes)));
        // The identity document holds only a fixed us-east-1 region and the instance id; the AWS
        // document also carries the account id, instance type, image id and more.
        server.createContext("/latest/dynamic/instance-identity/document", ex -> send(ex, 200,
                "{\"region\":\"us-east-1\",\"instanceId\":\"" + instanceId + "\"}"));
        server.createContext("/latest/meta-data/iam/security-credentials/", this::credentials);
        server.createContext("/reportUsage", this::hostedReport);
        server.createContext("/usage", this::usage);
        server.createContext("/", this::api);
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
            // These keys are random and never entered in keys, so authenticate rejects anything
            // signed with them; they work only for MeterUsage, which is never checked.
            send(ex, 200, "{\"Code\":\"Success\",\"Type\":\"AWS-HMAC\",\"AccessKeyId\":\"ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase()
                    + "\",\"SecretAccessKey\":\"" + UUID.randomUUID() + "\",\"Token\":\"" + UUID.randomUUID()
                    + "\",\"Expiration\":\"" + java.time.Instant.now().plusSeconds(6 * 3600) + "\"}");
        } else {
            send(ex, 404, "");
        }
    }

    /** An AWS account with its long-term key pair; status ACTIVE or SUSPENDED, as Organizations lists it. */
    public void addAccount(String accountId, String accessKey, String secretKey, String status) {
        accounts.put(accountId, new Account(accountId, status));
        keys.put(accessKey, new KeyPair(secretKey, null, accountId, "arn:aws:iam::" + accountId + ":user/discovery"));
        if (managementAccountId == null) {
            managementAccountId = accountId;
        }
    }

    /** An EC2 instance of an account in a region; state is an EC2 state name (running, stopped...). */
    public void addInstance(String accountId, String region, String instanceId, String state, String platform, String privateIp,
                            String publicIp, String keyName, Map<String, String> tags) {
        instances.add(new Ec2Instance(accountId, region, instanceId, state, platform, privateIp, publicIp, keyName, new LinkedHashMap<>(tags)));
    }

    /** The instance is gone (terminated and no longer listed). */
    public void removeInstance(String instanceId) {
        instances.removeIf(i -> i.id.equals(instanceId));
    }

    /** The encrypted Windows administrator password that GetPasswordData answers for an instance. */
    public void setPasswordData(String instanceId, String passwordData) {
        instances.stream().filter(i -> i.id.equals(instanceId)).forEach(i -> i.passwordData = passwordData);
    }

    private void api(HttpExchange ex) throws IOException {
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 404, "");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        // MeterUsage is handled before authenticate, so it needs no signature or known key, unlike
        // the Marketplace Metering API, which requires a signed request.
        if (target != null && target.endsWith(".MeterUsage")) {
            meterUsage(ex, new String(body, StandardCharsets.UTF_8));
            return;
        }
        Object caller = authenticate(ex, body);
        if (target != null && target.startsWith("AWSOrganizationsV20161128.")) {
            if (caller instanceof String) {
                error(ex, "UnrecognizedClientException", (String) caller);
            } else if (!target.endsWith(".ListAccounts")) {
                error(ex, "InvalidInputException", "Unsupported operation " + target);
            } else {
                listAccounts(ex, (KeyPair) caller, new String(body, StandardCharsets.UTF_8));
            }
            return;
        }
        Map<String, String> params = parseForm(new String(body, StandardCharsets.UTF_8));
        String action = params.getOrDefault("Action", "");
        boolean sts = action.equals("GetCallerIdentity") || action.equals("AssumeRole");
        if (caller instanceof String) {
            xmlError(ex, sts, 403, sts ? "InvalidClientTokenId" : "AuthFailure", (String) caller);
            return;
        }
        KeyPair pair = (KeyPair) caller;
        String[] path = ex.getRequestURI().getPath().split("/");
        // The region comes from the /ec2/{region}/ path, not the credential scope, and any other
        // path falls to us-east-1; EC2 and STS actions are answered on every path alike.
        String region = path.length > 2 && "ec2".equals(path[1]) ? path[2] : regions.get(0);
        switch (action) {
            case "DescribeRegions":
                StringBuilder items = new StringBuilder();
                for (String r : regions) {
                    items.append("<item><regionName>").append(r).append("</regionName><regionEndpoint>http://127.0.0.1:")
                            .append(getPort()).append("/ec2/").append(r).append("</regionEndpoint><optInStatus>opt-in-not-required</optInStatus></item>");
                }
                xml(ex, "DescribeRegionsResponse", "ec2", "<regionInfo>" + items + "</regionInfo>");
                return;
            case "DescribeInstances":
                describeInstances(ex, pair, region, params);
                return;
            case "GetPasswordData":
                Ec2Instance instance = instances.stream().filter(i -> i.account.equals(pair.accountId) && i.id.equals(params.get("InstanceId")))
                        .findFirst().orElse(null);
                if (instance == null) {
                    xmlError(ex, false, 400, "InvalidInstanceID.NotFound", "The instance ID '" + params.get("InstanceId") + "' does not exist");
                } else {
                    xml(ex, "GetPasswordDataResponse", "ec2", "<instanceId>" + instance.id + "</instanceId><timestamp>" + instance.launchTime
                            + "</timestamp><passwordData>" + escape(instance.passwordData) + "</passwordData>");
                }
                return;
            case "GetCallerIdentity":
                xml(ex, "GetCallerIdentityResponse", "sts", "<GetCallerIdentityResult><Arn>" + pair.arn + "</Arn><UserId>"
                        + pair.arn.hashCode() + "</UserId><Account>" + pair.accountId + "</Account></GetCallerIdentityResult>");
                return;
            case "AssumeRole":
                assumeRole(ex, pair, params);
                return;
            default:
                xmlError(ex, sts, 400, "InvalidAction", "The action " + action + " is not valid for this web service");
        }
    }

    private void describeInstances(HttpExchange ex, KeyPair caller, String region, Map<String, String> params) throws IOException {
        Set<String> ids = params.entrySet().stream().filter(e -> e.getKey().startsWith("InstanceId.")).map(Map.Entry::getValue)
                .collect(Collectors.toSet());
        StringBuilder b = new StringBuilder("<reservationSet>");
        for (Ec2Instance i : instances) {
            // Given instance ids, the region is ignored and unknown ids are silently left out,
            // whereas AWS scopes to the endpoint's region and fails with
            // InvalidInstanceID.NotFound; Filter and paging parameters are ignored.
            if (!i.account.equals(caller.accountId) || (ids.isEmpty() ? !i.region.equals(region) : !ids.contains(i.id))) {
                continue;
            }
            b.append("<item><reservationId>r-").append(i.id.substring(2)).append("</reservationId><ownerId>").append(i.account)
                    .append("</ownerId><instancesSet><item><instanceId>").append(i.id).append("</instanceId><imageId>ami-0")
                    .append(Math.abs(i.id.hashCode())).append("</imageId><instanceState><code>").append(STATE_CODES.getOrDefault(i.state, 0))
                    .append("</code><name>").append(i.state).append("</name></instanceState><privateDnsName>ip-")
                    .append(i.privateIp.replace('.', '-')).append('.').append(i.region).append(".compute.internal</privateDnsName><dnsName>")
                    .append(i.publicIp == null ? "" : "ec2-" + i.publicIp.replace('.', '-') + ".compute.amazonaws.com")
                    .append("</dnsName>").append(i.keyName == null ? "" : "<keyName>" + escape(i.keyName) + "</keyName>")
                    .append("<instanceType>t3.micro</instanceType><launchTime>").append(i.launchTime).append("</launchTime><placement><availabilityZone>")
                    .append(i.region).append("a</availabilityZone><tenancy>default</tenancy></placement>")
                    .append(i.platform == null ? "" : "<platform>" + i.platform + "</platform>")
                    .append("<architecture>x86_64</architecture><virtualizationType>hvm</virtualizationType><privateIpAddress>")
                    .append(i.privateIp).append("</privateIpAddress>").append(i.publicIp == null ? "" : "<ipAddress>" + i.publicIp + "</ipAddress>")
                    .append("<networkInterfaceSet><item><networkInterfaceId>eni-").append(i.id.substring(2)).append("</networkInterfaceId><privateIpAddress>")
                    .append(i.privateIp).append("</privateIpAddress><privateIpAddressesSet><item><privateIpAddress>").append(i.privateIp)
                    .append("</privateIpAddress><primary>true</primary></item></privateIpAddressesSet></item></networkInterfaceSet><tagSet>");
            for (Map.Entry<String, String> tag : i.tags.entrySet()) {
                b.append("<item><key>").append(escape(tag.getKey())).append("</key><value>").append(escape(tag.getValue())).append("</value></item>");
            }
            b.append("</tagSet></item></instancesSet></item>");
        }
        xml(ex, "DescribeInstancesResponse", "ec2", b.append("</reservationSet>").toString());
    }

    /** A member account's role may be assumed by any account of the organization while the member is ACTIVE. */
    private void assumeRole(HttpExchange ex, KeyPair caller, Map<String, String> params) throws IOException {
        Matcher arn = Pattern.compile("arn:aws:iam::(\\d{12}):role/(.+)").matcher(params.getOrDefault("RoleArn", ""));
        Account account = arn.matches() ? accounts.get(arn.group(1)) : null;
        // No roles or trust policies exist, so any role name in an ACTIVE account is assumable by
        // any known account; DurationSeconds is ignored and keys always last one hour.
        if (account == null || !"ACTIVE".equals(account.status) || !accounts.containsKey(caller.accountId)
                || params.getOrDefault("RoleSessionName", "").isEmpty()) {
            xmlError(ex, true, 403, "AccessDenied", "User: " + caller.arn + " is not authorized to perform: sts:AssumeRole on resource: "
                    + params.get("RoleArn"));
            return;
        }
        String accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        String secret = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        String assumedArn = "arn:aws:sts::" + account.id + ":assumed-role/" + arn.group(2) + "/" + params.get("RoleSessionName");
        keys.put(accessKey, new KeyPair(secret, token, account.id, assumedArn));
        xml(ex, "AssumeRoleResponse", "sts", "<AssumeRoleResult><Credentials><AccessKeyId>" + accessKey + "</AccessKeyId><SecretAccessKey>"
                + secret + "</SecretAccessKey><SessionToken>" + token + "</SessionToken><Expiration>" + java.time.Instant.now().plusSeconds(3600)
                + "</Expiration></Credentials><AssumedRoleUser><Arn>" + assumedArn + "</Arn><AssumedRoleId>AROA" + account.id + ":"
                + params.get("RoleSessionName") + "</AssumedRoleId></AssumedRoleUser></AssumeRoleResult>");
    }

    /** Only the management account lists the organization's accounts, two a page. */
    private void listAccounts(HttpExchange ex, KeyPair caller, String body) throws IOException {
        if (!caller.accountId.equals(managementAccountId)) {
            error(ex, "AccessDeniedException", "You don't have permissions to access this resource.");
            return;
        }
        Matcher next = Pattern.compile("\"NextToken\"\\s*:\\s*\"(\\d+)\"").matcher(body);
        int from = next.find() ? Integer.parseInt(next.group(1)) : 0;
        List<Account> all = new ArrayList<>(accounts.values());
        StringBuilder b = new StringBuilder("{\"Accounts\":[");
        // MaxResults is ignored and a page always holds two accounts, the token being the next
        // index: five accounts give pages starting at 0, 2 and 4.
        for (int i = from; i < Math.min(from + 2, all.size()); i++) {
            Account a = all.get(i);
            b.append(i > from ? "," : "").append("{\"Id\":\"").append(a.id).append("\",\"Arn\":\"arn:aws:organizations::")
                    .append(managementAccountId).append(":account/o-stand-in/").append(a.id).append("\",\"Name\":\"account-").append(a.id)
                    .append("\",\"Email\":\"").append(a.id).append("@example.test\",\"Status\":\"").append(a.status)
                    .append("\",\"JoinedMethod\":\"CREATED\",\"JoinedTimestamp\":1.6E9}");
        }
        b.append(']').append(from + 2 < all.size() ? ",\"NextToken\":\"" + (from + 2) + "\"" : "").append('}');
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        send(ex, 200, b.toString());
    }

    /**
     * Checks the request's Signature Version 4 against the key pair of its access key (and the
     * session token of temporary keys); answers the key pair, or the reason as a String.
     */
    private Object authenticate(HttpExchange ex, byte[] body) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), ?SignedHeaders=([^,]+), ?Signature=(\\w+)").matcher(auth);
        if (m == null || !m.matches()) {
            return "The request is not signed with AWS Signature Version 4";
        }
        KeyPair pair = keys.get(m.group(1));
        if (pair == null) {
            return "AWS was not able to validate the provided access credentials";
        }
        if (pair.sessionToken != null && !pair.sessionToken.equals(ex.getRequestHeaders().getFirst("X-Amz-Security-Token"))) {
            return "The security token included in the request is invalid";
        }
        StringBuilder canonical = new StringBuilder(ex.getRequestMethod()).append('\n')
                .append(ex.getRequestURI().getRawPath().isEmpty() ? "/" : ex.getRequestURI().getRawPath()).append('\n');
        String query = ex.getRequestURI().getRawQuery();
        canonical.append(query == null ? "" : Arrays.stream(query.split("&")).map(p -> p.contains("=") ? p : p + "=").sorted()
                .collect(Collectors.joining("&"))).append('\n');
        for (String name : m.group(3).split(";")) {
            String value = String.join(",", ex.getRequestHeaders().getOrDefault(name, List.of()));
            canonical.append(name).append(':').append(value.trim().replaceAll("\\s+", " ")).append('\n');
        }
        canonical.append('\n').append(m.group(3)).append('\n').append(hex(sha256(body)));
        String scope = m.group(2);
        // X-Amz-Date only enters the string to sign and is never compared with the clock, and the
        // scope's region and service are not matched to the endpoint, so stale requests pass.
        String toSign = "AWS4-HMAC-SHA256\n" + ex.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope + "\n"
                + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + pair.secretKey).getBytes(StandardCharsets.UTF_8);
        for (String part : scope.split("/")) {
            key = hmac(key, part);
        }
        if (!hex(hmac(key, toSign)).equals(m.group(4))) {
            return "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method.";
        }
        return pair;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : form.isEmpty() ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void xml(HttpExchange ex, String element, String service, String content) throws IOException {
        String requestId = UUID.randomUUID().toString();
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        if ("sts".equals(service)) {
            String result = element.replace("Response", "Result");
            content = (content.startsWith("<" + result) ? content : "<" + result + ">" + content + "</" + result + ">")
                    + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata>";
            send(ex, 200, "<" + element + " xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">" + content + "</" + element + ">");
        } else {
            send(ex, 200, "<" + element + " xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>" + requestId + "</requestId>"
                    + content + "</" + element + ">");
        }
    }

    private static void xmlError(HttpExchange ex, boolean sts, int status, String code, String message) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        String requestId = UUID.randomUUID().toString();
        send(ex, status, sts
                ? "<ErrorResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
                        + escape(message) + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>"
                : "<Response><Errors><Error><Code>" + code + "</Code><Message>" + escape(message) + "</Message></Error></Errors><RequestID>"
                        + requestId + "</RequestID></Response>");
    }

    private static final Map<String, Integer> STATE_CODES = Map.of("pending", 0, "running", 16, "shutting-down", 32, "terminated", 48,
            "stopping", 64, "stopped", 80);

    private static final class Account {
        final String id;
        final String status;

        Account(String id, String status) {
            this.id = id;
            this.status = status;
        }
    }

    private static final class KeyPair {
        final String secretKey;
        final String sessionToken;
        final String accountId;
        final String arn;

        KeyPair(String secretKey, String sessionToken, String accountId, String arn) {
            this.secretKey = secretKey;
            this.sessionToken = sessionToken;
            this.accountId = accountId;
            this.arn = arn;
        }
    }

    private static final class Ec2Instance {
        final String account, region, id, state, platform, privateIp, publicIp, keyName;
        final Map<String, String> tags;
        final String launchTime = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        volatile String passwordData = "";

        Ec2Instance(String account, String region, String id, String state, String platform, String privateIp, String publicIp,
                    String keyName, Map<String, String> tags) {
            this.account = account;
            this.region = region;
            this.id = id;
            this.state = state;
            this.platform = platform;
            this.privateIp = privateIp;
            this.publicIp = publicIp;
            this.keyName = keyName;
            this.tags = tags;
        }
    }

    /** MeterUsage: checks the product code and the dimension, keeps the record and answers its id. */
    private void meterUsage(HttpExchange ex, String body) throws IOException {
        Map<String, String> request = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"([^\"]*)\"|[^,}]+)").matcher(body);
        while (m.find()) {
            request.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2).trim());
        }
        // Dimensions are checked against the fixed DIMENSION pattern, not a product's own list,
        // and Timestamp is not checked, though AWS rejects one more than an hour old.
        if (!productCodes.contains(request.get("ProductCode"))) {
            error(ex, "InvalidProductCodeException", "Product code " + request.get("ProductCode") + " is not known");
        } else if (request.get("UsageDimension") == null || !DIMENSION.matcher(request.get("UsageDimension")).matches()) {
            error(ex, "InvalidUsageDimensionException", "Usage dimension " + request.get("UsageDimension") + " is not known");
        } else {
            String id = UUID.randomUUID().toString();
            request.put("MeteringRecordId", id);
            // A DryRun is answered with a record id, only not kept, whereas the Metering API
            // answers DryRun with a DryRunOperation error.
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
