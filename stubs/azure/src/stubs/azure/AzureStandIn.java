package stubs.azure;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stands in for Azure AD's OAuth2 device code sign-in (POST /{tenant}/oauth2/devicecode and
 * /{tenant}/oauth2/token with the device_code and refresh_token grants), the page where the user
 * enters the code (/{tenant}/oauth2/deviceauth?user_code=...&user=...), and the Azure management
 * API's tenant and subscription lists (GET /tenants, GET /subscriptions: the user has none, so a
 * project pull finds no Azure Migrate projects) and root (GET /, the connectivity test). One user, with the
 * tenants given at start, signs in; codes, refresh and access tokens are issued and checked in
 * memory. Listens on 127.0.0.1 only.
 *
 * Run: java stubs/azure/src/stubs/azure/AzureStandIn.java [port] [tenantId ...] (default 9715).
 */
public class AzureStandIn {

    private static final long CODE_LIFETIME_SECONDS = 900;

    private final HttpServer server;
    private final List<String> tenants;
    /** device code -> user code, and user code -> the user who entered it (null until then) */
    private final Map<String, String> userCodeByDeviceCode = new ConcurrentHashMap<>();
    private final Map<String, Long> deviceCodeExpiry = new ConcurrentHashMap<>();
    private final Map<String, String> userByUserCode = new ConcurrentHashMap<>();
    private final Map<String, String> userByRefreshToken = new ConcurrentHashMap<>();
    private final Map<String, String> userByAccessToken = new ConcurrentHashMap<>();

    public AzureStandIn(int port, String... tenants) throws IOException {
        this.tenants = List.of(tenants);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tenants", this::tenants);
        server.createContext("/subscriptions", this::subscriptions);
        server.createContext("/", this::route);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the user does on the verification page: enters the code shown to them. */
    public boolean enterUserCode(String userCode, String user) {
        if (!userByUserCode.containsKey(userCode) || !userCodeByDeviceCode.containsValue(userCode)) {
            return false;
        }
        userByUserCode.put(userCode, user);
        return true;
    }

    private void route(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        if (path.length == 4 && "oauth2".equals(path[2])) {
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            switch (path[3]) {
                case "devicecode":
                    deviceCode(ex, path[1], params);
                    return;
                case "token":
                    token(ex, path[1], params);
                    return;
                case "deviceauth":
                    boolean ok = params.containsKey("user_code")
                            && enterUserCode(params.get("user_code"), params.getOrDefault("user", "user@example.test"));
                    send(ex, ok ? 200 : 400, ok ? "Signed in" : "Unknown code");
                    return;
                default:
            }
        }
        if (path.length <= 1 && "GET".equals(ex.getRequestMethod())) {
            send(ex, 200, "{}");
            return;
        }
        send(ex, 404, "{\"error\":\"not_found\"}");
    }

    private void deviceCode(HttpExchange ex, String tenant, Map<String, String> params) throws IOException {
        if (params.get("client_id") == null || params.get("resource") == null) {
            error(ex, "invalid_request", "client_id and resource are required");
            return;
        }
        String deviceCode = UUID.randomUUID().toString();
        String userCode = Long.toString(ThreadLocalRandom.current().nextLong(36L * 36 * 36 * 36 * 36, 36L * 36 * 36 * 36 * 36 * 36), 36).toUpperCase();
        userCodeByDeviceCode.put(deviceCode, userCode);
        userByUserCode.put(userCode, "");
        deviceCodeExpiry.put(deviceCode, System.currentTimeMillis() + CODE_LIFETIME_SECONDS * 1000);
        String verificationUrl = "http://127.0.0.1:" + getPort() + "/" + tenant + "/oauth2/deviceauth";
        send(ex, 200, "{\"user_code\":\"" + userCode + "\",\"device_code\":\"" + deviceCode + "\",\"verification_url\":\""
                + verificationUrl + "\",\"expires_in\":\"" + CODE_LIFETIME_SECONDS + "\",\"interval\":\"5\",\"message\":\"To sign in, open "
                + verificationUrl + " and enter the code " + userCode + "\"}");
    }

    private void token(HttpExchange ex, String tenant, Map<String, String> params) throws IOException {
        String grant = params.get("grant_type");
        String user;
        if ("device_code".equals(grant)) {
            String deviceCode = params.get("code");
            String userCode = deviceCode == null ? null : userCodeByDeviceCode.get(deviceCode);
            if (userCode == null) {
                error(ex, "invalid_grant", "Unknown device code");
                return;
            }
            if (deviceCodeExpiry.get(deviceCode) < System.currentTimeMillis()) {
                error(ex, "expired_token", "The device code has expired");
                return;
            }
            user = userByUserCode.get(userCode);
            if (user.isEmpty()) {
                error(ex, "authorization_pending", "The user has not yet entered the code");
                return;
            }
            userCodeByDeviceCode.remove(deviceCode);
            userByUserCode.remove(userCode);
        } else if ("refresh_token".equals(grant)) {
            user = userByRefreshToken.get(params.getOrDefault("refresh_token", ""));
            if (user == null) {
                error(ex, "invalid_grant", "Unknown refresh token");
                return;
            }
            if (!"common".equals(tenant) && !tenants.contains(tenant)) {
                error(ex, "invalid_grant", "The user is not in tenant " + tenant);
                return;
            }
        } else {
            error(ex, "unsupported_grant_type", "Grant " + grant + " is not supported");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        userByAccessToken.put(accessToken, user);
        userByRefreshToken.put(refreshToken, user);
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"aud\":\"" + params.get("client_id") + "\",\"tid\":\"" + tenant + "\",\"oid\":\""
                + UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)) + "\",\"upn\":\"" + user
                + "\",\"unique_name\":\"" + user + "\",\"given_name\":\"" + user.replaceAll("@.*", "")
                + "\",\"family_name\":\"User\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
        send(ex, 200, "{\"token_type\":\"Bearer\",\"scope\":\"user_impersonation\",\"expires_in\":\"3600\",\"expires_on\":\""
                + (now + 3600) + "\",\"resource\":\"" + params.get("resource") + "\",\"access_token\":\"" + accessToken
                + "\",\"refresh_token\":\"" + refreshToken + "\",\"id_token\":\"" + idToken + "\"}");
    }

    private boolean signedIn(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !userByAccessToken.containsKey(auth.substring(7))) {
            send(ex, 401, "{\"error\":{\"code\":\"AuthenticationFailed\",\"message\":\"A valid bearer token is required\"}}");
            return false;
        }
        return true;
    }

    private void subscriptions(HttpExchange ex) throws IOException {
        if (signedIn(ex)) {
            send(ex, 200, "{\"value\":[]}");
        }
    }

    private void tenants(HttpExchange ex) throws IOException {
        if (!signedIn(ex)) {
            return;
        }
        StringBuilder b = new StringBuilder("{\"value\":[");
        for (int i = 0; i < tenants.size(); i++) {
            b.append(i > 0 ? "," : "").append("{\"id\":\"/tenants/").append(tenants.get(i)).append("\",\"tenantId\":\"")
                    .append(tenants.get(i)).append("\"}");
        }
        send(ex, 200, b.append("]}").toString());
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void error(HttpExchange ex, String error, String description) throws IOException {
        send(ex, 400, "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9715;
        String[] tenants = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length)
                : new String[] {UUID.nameUUIDFromBytes("tenant".getBytes(StandardCharsets.UTF_8)).toString()};
        AzureStandIn standIn = new AzureStandIn(port, tenants);
        System.out.println("Azure stand-in listening on 127.0.0.1:" + standIn.getPort() + ", tenants " + String.join(",", tenants));
    }
}
