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
 * API's tenant and subscription lists (GET /tenants, GET /subscriptions: those of the token's tenant)
 * and root (GET /, the connectivity test). One user, with the tenants given at start, signs in;
 * codes, refresh and access tokens are issued and checked in memory. Listens on 127.0.0.1 only.
 *
 * For Azure migration it answers the Azure Migrate API (Microsoft.Migrate/projects of a resource
 * group, a project's groups, their assessments, and the project's machines) and the projects' Log
 * Analytics workspaces and their shared keys, from the projects, machines and assessments it is
 * given (addMigrateProject, addMigrateMachine, addMigrateAssessment, or a data file at start).
 *
 * For discovery it also stands in for the client credentials sign-in of service principals
 * (addServicePrincipal), the resource manager's resource groups, VMs (with their instance view),
 * scale sets and their VMs, network interfaces and public IP addresses of the subscriptions it
 * holds (addSubscription, addVm, addScaleSetVm), and the classic service management API's hosted
 * services with their deployments (GET /{subscription}/services/hostedservices[/{name}], XML;
 * addClassicVm; removeVm, setVmRunning). It answers from the VMs it holds; a token only reaches the subscriptions of its tenant.
 * A VM's custom script extensions (PUT/DELETE .../virtualMachines/{vm}/extensions/{name}, listed in the
 * VM's "resources") run for real once a work folder is given (setExtensionWorkDir): the extension's
 * fileUris are downloaded into a folder of its own there and its commandToExecute is run in it with
 * this machine's /bin/sh, output going to stdout.txt and stderr.txt; it ends Succeeded or Failed by
 * the command's exit code.
 *
 * Run: java stubs/azure/src/stubs/azure/AzureStandIn.java [port] [tenantId ...] [@machines-file] (default 9715).
 * The machines file holds one Azure Migrate machine a line ("#" starts a comment), its fields split by ";":
 * subscription;resource group;project;group;machine;operating system;vCenter VM instance UUID;IP address
 * (a subscription not known yet belongs to the first tenant).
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
    /** access token of the signed-in user -> the tenant it was issued for ("common": every tenant of the user) */
    private final Map<String, String> tenantByUserToken = new ConcurrentHashMap<>();
    /** tenant + "/" + client id -> secret; access token -> tenant of the principal it was issued to */
    private final Map<String, String> principalSecrets = new ConcurrentHashMap<>();
    private final Map<String, String> tenantByPrincipalToken = new ConcurrentHashMap<>();
    /** subscription -> tenant */
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    private final List<Vm> vms = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<MigrateProject> migrateProjects = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** VM resource id (lower case) -> extension name -> extension */
    private final Map<String, Map<String, Extension>> extensions = new ConcurrentHashMap<>();
    private volatile java.nio.file.Path extensionWorkDir;

    public AzureStandIn(int port, String... tenants) throws IOException {
        this.tenants = List.of(tenants);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tenants", this::tenants);
        server.createContext("/subscriptions", ex -> {
            if (ex.getRequestURI().getPath().replaceAll("/+$", "").equals("/subscriptions")) {
                subscriptions(ex);
            } else {
                resourceManager(ex);
            }
        });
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

    public void addServicePrincipal(String tenant, String clientId, String secret) {
        principalSecrets.put(tenant + "/" + clientId, secret);
    }

    public void addSubscription(String subscriptionId, String tenant) {
        subscriptions.put(subscriptionId, tenant);
    }

    /** A resource manager VM with one network interface, and a public IP address when publicIp is given. */
    public void addVm(String subscriptionId, String group, String location, String name, String osType, boolean running,
                      String privateIp, String publicIp, String fqdn) {
        vms.add(new Vm(subscriptionId, group, location, name, osType, running, privateIp, publicIp, fqdn, null, null, false));
    }

    /** A VM of a scale set tagged resourceType=scaleSetType (named scaleSet_instance as Azure names them). */
    public void addScaleSetVm(String subscriptionId, String group, String location, String scaleSet, String scaleSetType, int instance,
                              String osType, boolean running, String privateIp) {
        vms.add(new Vm(subscriptionId, group, location, scaleSet + "_" + instance, osType, running, privateIp, null, null, scaleSet,
                scaleSetType, false));
    }

    /** The VM is deleted (with its network interface and public IP address). */
    public void removeVm(String subscriptionId, String name) {
        vms.removeIf(v -> v.subscription.equals(subscriptionId) && v.name.equals(name));
    }

    /** The VM is started or deallocated. */
    public void setVmRunning(String subscriptionId, String name, boolean running) {
        vms.stream().filter(v -> v.subscription.equals(subscriptionId) && v.name.equals(name)).forEach(v -> v.running = running);
    }

    /** A classic VM (persistent VM role) in the production deployment of a cloud service, reached by SSH on sshPort of the service's VIP. */
    public void addClassicVm(String subscriptionId, String cloudService, String name, String os, boolean started, String privateIp,
                             String vip, int sshPort) {
        vms.add(new Vm(subscriptionId, cloudService, "West Europe", name, os, started, privateIp, vip, Integer.toString(sshPort), null,
                null, true));
    }

    /** An Azure Migrate project in a resource group of the subscription, with its own Log Analytics workspace. */
    public void addMigrateProject(String subscriptionId, String resourceGroup, String project) {
        if (migrateProject(subscriptionId, project) == null) {
            migrateProjects.add(new MigrateProject(subscriptionId, resourceGroup, project));
        }
    }

    /** A machine the project discovered (datacenterMachineId: its vCenter VM's instance UUID), a member of the given groups. */
    public void addMigrateMachine(String subscriptionId, String project, String name, String operatingSystem, String vcenterUuid,
                                  String ip, String... groups) {
        MigrateProject p = migrateProject(subscriptionId, project);
        for (String group : groups) {
            p.assessments.putIfAbsent(group, new java.util.concurrent.CopyOnWriteArrayList<>());
        }
        p.machines.add(new MigrateMachine(name, operatingSystem, vcenterUuid, ip, List.of(groups)));
    }

    /** An assessment of a group of the project. */
    public void addMigrateAssessment(String subscriptionId, String project, String group, String name) {
        migrateProject(subscriptionId, project).assessments.computeIfAbsent(group, g -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(name);
    }

    private MigrateProject migrateProject(String subscriptionId, String project) {
        return migrateProjects.stream().filter(p -> p.subscription.equals(subscriptionId) && p.name.equalsIgnoreCase(project)).findFirst().orElse(null);
    }

    /** Where the VM extensions' commands run (one folder per VM and extension); none: extensions are refused. */
    public void setExtensionWorkDir(java.nio.file.Path workDir) {
        this.extensionWorkDir = workDir;
    }

    /** The folder an extension ran in (its downloaded files, stdout.txt, stderr.txt). */
    public java.nio.file.Path extensionFolder(String vmName, String extensionName) {
        return extensionWorkDir.resolve(vmName).resolve(extensionName);
    }

    private void route(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("//subscriptions/")) {
            resourceManager(ex); // a resource id (such as a project's workspace id) put after the base URL
            return;
        }
        String[] path = ex.getRequestURI().getPath().split("/");
        if (path.length >= 4 && "services".equals(path[2]) && "hostedservices".equals(path[3])) {
            hostedServices(ex, path);
            return;
        }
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
        } else if ("client_credentials".equals(grant)) {
            String secret = principalSecrets.get(tenant + "/" + params.get("client_id"));
            if (secret == null) {
                send(ex, 400, "{\"error\":\"unauthorized_client\",\"error_description\":\"AADSTS700016: Application with identifier '"
                        + params.get("client_id") + "' was not found in the directory '" + tenant + "'.\"}");
                return;
            }
            if (!secret.equals(params.get("client_secret"))) {
                send(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client secret is provided.\"}");
                return;
            }
            String accessToken = UUID.randomUUID().toString();
            tenantByPrincipalToken.put(accessToken, tenant);
            long now = System.currentTimeMillis() / 1000;
            send(ex, 200, "{\"token_type\":\"Bearer\",\"expires_in\":\"3599\",\"ext_expires_in\":\"3599\",\"expires_on\":\"" + (now + 3599)
                    + "\",\"not_before\":\"" + now + "\",\"resource\":\"" + params.get("resource") + "\",\"access_token\":\"" + accessToken + "\"}");
            return;
        } else {
            error(ex, "unsupported_grant_type", "Grant " + grant + " is not supported");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        userByAccessToken.put(accessToken, user);
        tenantByUserToken.put(accessToken, tenant);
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
            String tenant = tenantByUserToken.get(ex.getRequestHeaders().getFirst("Authorization").substring(7));
            send(ex, 200, list(subscriptions.entrySet().stream().filter(s -> reaches(tenant, s.getValue())).map(s -> "{\"id\":\"/subscriptions/"
                    + s.getKey() + "\",\"subscriptionId\":\"" + s.getKey() + "\",\"tenantId\":\"" + s.getValue() + "\",\"displayName\":\""
                    + s.getKey() + "\",\"state\":\"Enabled\"}")));
        }
    }

    /** Whether a token of the tenant reaches a subscription of the other; a user's "common" token reaches all the user's tenants. */
    private boolean reaches(String tokenTenant, String subscriptionTenant) {
        return subscriptionTenant.equals(tokenTenant) || "common".equals(tokenTenant) && tenants.contains(subscriptionTenant);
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

    /** The resource manager calls under /subscriptions/{id}/...; answers 401/403/404 as Azure does. */
    private void resourceManager(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String tenant = auth == null || !auth.startsWith("Bearer ") ? null
                : tenantByPrincipalToken.getOrDefault(auth.substring(7), tenantByUserToken.get(auth.substring(7)));
        if (tenant == null) {
            send(ex, 401, "{\"error\":{\"code\":\"AuthenticationFailed\",\"message\":\"Authentication failed. The 'Authorization' header is missing or invalid.\"}}");
            return;
        }
        List<String> seg = new java.util.ArrayList<>(List.of(ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+")));
        String subscription = seg.get(1);
        if (!subscriptions.containsKey(subscription)) {
            send(ex, 404, "{\"error\":{\"code\":\"SubscriptionNotFound\",\"message\":\"The subscription '" + subscription + "' could not be found.\"}}");
            return;
        }
        if (!reaches(tenant, subscriptions.get(subscription))) {
            send(ex, 403, "{\"error\":{\"code\":\"InvalidAuthenticationTokenTenant\",\"message\":\"The access token is from the wrong issuer.\"}}");
            return;
        }
        String[] s = seg.stream().map(x -> x.toLowerCase(java.util.Locale.ROOT)).toArray(String[]::new);
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery().toLowerCase(java.util.Locale.ROOT);
        String base = "/subscriptions/" + subscription + "/resourceGroups/";
        if (s.length == 3 && s[2].equals("resourcegroups")) {
            send(ex, 200, list(java.util.stream.Stream.concat(vms.stream().filter(v -> !v.classic && v.subscription.equals(subscription)).map(v -> v.group),
                            migrateProjects.stream().filter(p -> p.subscription.equals(subscription)).map(p -> p.group)).distinct()
                    .map(g -> "{\"id\":\"" + base + g + "\",\"name\":\"" + g + "\",\"location\":\"" + location(subscription, g)
                            + "\",\"properties\":{\"provisioningState\":\"Succeeded\"}}")));
            return;
        }
        if (s.length >= 7 && s[2].equals("resourcegroups") && s[4].equals("providers")) {
            String group = seg.get(3);
            String provider = s[5] + "/" + s[6];
            if (provider.equals("microsoft.migrate/projects") || provider.equals("microsoft.operationalinsights/workspaces")) {
                migrate(ex, subscription, group, seg, s);
                return;
            }
            java.util.stream.Stream<Vm> inGroup = vms.stream().filter(v -> !v.classic && v.subscription.equals(subscription) && v.group.equalsIgnoreCase(group));
            if (provider.equals("microsoft.compute/virtualmachines") && s.length == 7) {
                send(ex, 200, list(inGroup.filter(v -> v.scaleSet == null).map(v -> vmJson(v, false))));
                return;
            }
            if (provider.equals("microsoft.compute/virtualmachines") && s.length == 8) {
                Vm vm = inGroup.filter(v -> v.scaleSet == null && v.name.equalsIgnoreCase(seg.get(7))).findFirst().orElse(null);
                if (vm != null) {
                    String json = vmJson(vm, query.contains("instanceview"));
                    Map<String, Extension> vmExtensions = extensions.getOrDefault(vm.id().toLowerCase(java.util.Locale.ROOT), Map.of());
                    if (!vmExtensions.isEmpty()) {
                        json = json.substring(0, json.length() - 1) + ",\"resources\":[" + vmExtensions.values().stream()
                                .map(e -> e.toJson(vm)).collect(java.util.stream.Collectors.joining(",")) + "]}";
                    }
                    send(ex, 200, json);
                    return;
                }
            }
            if (provider.equals("microsoft.compute/virtualmachines") && s.length == 10 && s[8].equals("extensions")) {
                Vm vm = inGroup.filter(v -> v.scaleSet == null && v.name.equalsIgnoreCase(seg.get(7))).findFirst().orElse(null);
                if (vm != null) {
                    extension(ex, vm, seg.get(9));
                    return;
                }
            }
            if (provider.equals("microsoft.compute/virtualmachinescalesets") && s.length == 7) {
                send(ex, 200, list(inGroup.filter(v -> v.scaleSet != null).map(v -> v.scaleSet + "\u0000" + v.scaleSetType).distinct().map(x -> {
                    String[] nameAndType = x.split("\u0000");
                    return "{\"id\":\"" + base + group + "/providers/Microsoft.Compute/virtualMachineScaleSets/" + nameAndType[0] + "\",\"name\":\""
                            + nameAndType[0] + "\",\"location\":\"" + location(subscription, group) + "\",\"tags\":{\"resourceType\":\"" + nameAndType[1] + "\"}}";
                })));
                return;
            }
            if (provider.equals("microsoft.compute/virtualmachinescalesets") && s.length == 9 && s[8].equals("virtualmachines")) {
                send(ex, 200, list(inGroup.filter(v -> seg.get(7).equalsIgnoreCase(v.scaleSet)).map(v -> vmJson(v, query.contains("instanceview")))));
                return;
            }
            Vm vm = null;
            if (provider.equals("microsoft.compute/virtualmachinescalesets") && s.length == 12 && s[10].equals("networkinterfaces")) {
                vm = inGroup.filter(v -> seg.get(7).equalsIgnoreCase(v.scaleSet) && v.name.equals(v.scaleSet + "_" + seg.get(9))).findFirst().orElse(null);
            } else if (provider.equals("microsoft.network/networkinterfaces") && s.length == 8) {
                vm = inGroup.filter(v -> v.scaleSet == null && (v.name + "-nic").equalsIgnoreCase(seg.get(7))).findFirst().orElse(null);
            } else if (provider.equals("microsoft.network/publicipaddresses") && s.length == 8) {
                vm = inGroup.filter(v -> v.publicIp != null && (v.name + "-ip").equalsIgnoreCase(seg.get(7))).findFirst().orElse(null);
                if (vm != null) {
                    send(ex, 200, "{\"id\":\"" + vm.publicIpId() + "\",\"name\":\"" + vm.name + "-ip\",\"location\":\"" + vm.location
                            + "\",\"properties\":{\"ipAddress\":\"" + vm.publicIp + "\",\"publicIPAllocationMethod\":\"Static\""
                            + (vm.fqdn == null ? "" : ",\"dnsSettings\":{\"domainNameLabel\":\"" + vm.fqdn.split("\\.")[0] + "\",\"fqdn\":\"" + vm.fqdn + "\"}")
                            + "}}");
                    return;
                }
            }
            if (vm != null) {
                send(ex, 200, "{\"id\":\"" + vm.nicId() + "\",\"name\":\"" + seg.get(seg.size() - 1) + "\",\"location\":\"" + vm.location
                        + "\",\"properties\":{\"ipConfigurations\":[{\"id\":\"" + vm.nicId() + "/ipConfigurations/ipconfig1\",\"name\":\"ipconfig1\","
                        + "\"properties\":{\"privateIPAddress\":\"" + vm.privateIp + "\",\"privateIPAllocationMethod\":\"Dynamic\""
                        + (vm.publicIp == null ? "" : ",\"publicIPAddress\":{\"id\":\"" + vm.publicIpId() + "\"}") + "}}]}}");
                return;
            }
        }
        send(ex, 404, "{\"error\":{\"code\":\"ResourceNotFound\",\"message\":\"The resource '" + ex.getRequestURI().getPath() + "' was not found.\"}}");
    }

    /** Azure Migrate: projects of a resource group, a project, its groups, their assessments, its machines; and the projects' workspaces. */
    private void migrate(HttpExchange ex, String subscription, String group, List<String> seg, String[] s) throws IOException {
        List<MigrateProject> inGroup = migrateProjects.stream().filter(p -> p.subscription.equals(subscription) && p.group.equalsIgnoreCase(group))
                .collect(java.util.stream.Collectors.toList());
        if (s[5].equals("microsoft.operationalinsights")) {
            MigrateProject p = s.length < 8 ? null : inGroup.stream().filter(x -> (x.name + "-ws").equalsIgnoreCase(seg.get(7))).findFirst().orElse(null);
            if (p != null && s.length == 8 && "GET".equals(ex.getRequestMethod())) {
                send(ex, 200, "{\"id\":\"" + p.workspaceId() + "\",\"name\":\"" + p.name + "-ws\",\"type\":\"Microsoft.OperationalInsights/workspaces\","
                        + "\"location\":\"westeurope\",\"properties\":{\"source\":\"Azure\",\"customerId\":\"" + p.workspaceCustomerId
                        + "\",\"provisioningState\":\"Succeeded\"}}");
                return;
            }
            if (p != null && s.length == 9 && s[8].equals("sharedkeys") && "POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "{\"primarySharedKey\":\"" + p.primaryKey + "\",\"secondarySharedKey\":\"" + p.secondaryKey + "\"}");
                return;
            }
        } else if (s.length == 7) {
            send(ex, 200, list(inGroup.stream().map(MigrateProject::toJson)));
            return;
        } else {
            MigrateProject p = inGroup.stream().filter(x -> x.name.equalsIgnoreCase(seg.get(7))).findFirst().orElse(null);
            String item = s.length == 10 || s.length == 12 ? seg.get(9) : null;
            if (p != null && s.length == 8) {
                send(ex, 200, p.toJson());
                return;
            }
            if (p != null && s.length >= 9 && s[8].equals("machines")) {
                java.util.stream.Stream<String> machines = p.machines.stream().filter(m -> item == null || m.name.equalsIgnoreCase(item)).map(m -> m.toJson(p));
                if (s.length == 9) {
                    send(ex, 200, list(machines));
                    return;
                }
                String machine = machines.findFirst().orElse(null);
                if (machine != null && s.length == 10) {
                    send(ex, 200, machine);
                    return;
                }
            }
            String groupName = p == null || item == null ? null : p.assessments.keySet().stream().filter(item::equalsIgnoreCase).findFirst().orElse(null);
            if (p != null && s.length == 9 && s[8].equals("groups")) {
                send(ex, 200, list(p.assessments.keySet().stream().map(g -> p.groupJson(g))));
                return;
            }
            if (groupName != null && s.length == 10 && s[8].equals("groups")) {
                send(ex, 200, p.groupJson(groupName));
                return;
            }
            if (groupName != null && s.length >= 11 && s[8].equals("groups") && s[10].equals("assessments")) {
                java.util.stream.Stream<String> assessments = p.assessments.get(groupName).stream().filter(a -> s.length == 11 || a.equalsIgnoreCase(seg.get(11)))
                        .map(a -> p.assessmentJson(groupName, a));
                if (s.length == 11) {
                    send(ex, 200, list(assessments));
                    return;
                }
                String assessment = assessments.findFirst().orElse(null);
                if (assessment != null && s.length == 12) {
                    send(ex, 200, assessment);
                    return;
                }
            }
        }
        send(ex, 404, "{\"error\":{\"code\":\"ResourceNotFound\",\"message\":\"The resource '" + ex.getRequestURI().getPath() + "' was not found.\"}}");
    }

    /** PUT creates (and runs) a custom script extension, GET answers it, DELETE removes it. */
    private void extension(HttpExchange ex, Vm vm, String name) throws IOException {
        Map<String, Extension> vmExtensions = extensions.computeIfAbsent(vm.id().toLowerCase(java.util.Locale.ROOT), k -> new ConcurrentHashMap<>());
        switch (ex.getRequestMethod()) {
            case "PUT":
                if (extensionWorkDir == null) {
                    send(ex, 409, "{\"error\":{\"code\":\"OperationNotAllowed\",\"message\":\"VM extensions are not enabled on this stand-in.\"}}");
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String command = jsonString(body, "commandToExecute");
                if (command == null || !vm.running) {
                    send(ex, 400, "{\"error\":{\"code\":\"" + (command == null ? "InvalidParameter" : "OperationNotAllowed") + "\",\"message\":\""
                            + (command == null ? "commandToExecute is required" : "The VM is not running") + "\"}}");
                    return;
                }
                List<String> fileUris = new java.util.ArrayList<>();
                java.util.regex.Matcher uris = java.util.regex.Pattern.compile("\"fileUris\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
                if (uris.find()) {
                    java.util.regex.Matcher uri = java.util.regex.Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(uris.group(1));
                    while (uri.find()) {
                        fileUris.add(unescape(uri.group(1)));
                    }
                }
                Extension extension = new Extension(name, jsonString(body, "publisher"), jsonString(body, "type", 1), jsonString(body, "typeHandlerVersion"));
                vmExtensions.put(name, extension);
                java.nio.file.Path folder = extensionFolder(vm.name, name);
                Thread runner = new Thread(() -> extension.state = run(folder, fileUris, command) ? "Succeeded" : "Failed", "extension-" + name);
                runner.setDaemon(true);
                runner.start();
                send(ex, 201, extension.toJson(vm));
                return;
            case "DELETE":
                send(ex, vmExtensions.remove(name) == null ? 204 : 200, "");
                return;
            default:
                Extension found = vmExtensions.get(name);
                if (found == null) {
                    send(ex, 404, "{\"error\":{\"code\":\"NotFound\",\"message\":\"The extension " + name + " was not found.\"}}");
                } else {
                    send(ex, 200, found.toJson(vm));
                }
        }
    }

    /** Downloads the files into the folder and runs the command there; true when it exits with 0. */
    private static boolean run(java.nio.file.Path folder, List<String> fileUris, String command) {
        try {
            java.nio.file.Files.createDirectories(folder);
            java.net.http.HttpClient http = java.net.http.HttpClient.newHttpClient();
            for (String uri : fileUris) {
                String file = java.net.URI.create(uri).getPath().replaceAll(".*/", "");
                java.net.http.HttpResponse<java.nio.file.Path> response = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(uri)).build(),
                        java.net.http.HttpResponse.BodyHandlers.ofFile(folder.resolve(file)));
                if (response.statusCode() != 200) {
                    java.nio.file.Files.writeString(folder.resolve("stderr.txt"), "Failed to download " + uri + ": " + response.statusCode());
                    return false;
                }
            }
            Process process = new ProcessBuilder("/bin/sh", "-c", command).directory(folder.toFile())
                    .redirectOutput(folder.resolve("stdout.txt").toFile()).redirectError(folder.resolve("stderr.txt").toFile()).start();
            if (!process.waitFor(5, java.util.concurrent.TimeUnit.MINUTES)) {
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The n-th (0-based) string value of a key in a JSON text. */
    private static String jsonString(String json, String key, int n) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        for (int i = 0; i <= n; i++) {
            if (!m.find()) {
                return null;
            }
        }
        return unescape(m.group(1));
    }

    private static String jsonString(String json, String key) {
        return jsonString(json, key, 0);
    }

    private static String unescape(String value) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                b.append(next == 'n' ? '\n' : next == 't' ? '\t' : next == 'u' ? (char) Integer.parseInt(value.substring(i + 1, (i += 4) + 1), 16) : next);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String escapeJson(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static final class Extension {
        final String name, publisher, type, handlerVersion;
        volatile String state = "Creating";

        Extension(String name, String publisher, String type, String handlerVersion) {
            this.name = name;
            this.publisher = publisher;
            this.type = type;
            this.handlerVersion = handlerVersion;
        }

        String toJson(Vm vm) {
            return "{\"id\":\"" + vm.id() + "/extensions/" + name + "\",\"name\":\"" + name + "\",\"type\":\"Microsoft.Compute/virtualMachines/extensions\","
                    + "\"location\":\"" + vm.location + "\",\"properties\":{\"publisher\":\"" + escapeJson(publisher) + "\",\"type\":\"" + escapeJson(type)
                    + "\",\"typeHandlerVersion\":\"" + escapeJson(handlerVersion) + "\",\"autoUpgradeMinorVersion\":false,\"provisioningState\":\"" + state + "\"}}";
        }
    }

    private String location(String subscription, String group) {
        return vms.stream().filter(v -> v.subscription.equals(subscription) && v.group.equalsIgnoreCase(group)).map(v -> v.location).findFirst().orElse("westeurope");
    }

    private static String list(java.util.stream.Stream<String> items) {
        return "{\"value\":[" + items.collect(java.util.stream.Collectors.joining(",")) + "]}";
    }

    private static String vmJson(Vm vm, boolean instanceView) {
        return "{\"id\":\"" + vm.id() + "\",\"name\":\"" + vm.name + "\",\"type\":\"Microsoft.Compute/virtualMachines\",\"location\":\"" + vm.location
                + "\",\"properties\":{\"provisioningState\":\"Succeeded\",\"hardwareProfile\":{\"vmSize\":\"Standard_B1s\"},"
                + "\"storageProfile\":{\"osDisk\":{\"osType\":\"" + vm.os + "\",\"name\":\"" + vm.name + "-os\"}},"
                + "\"osProfile\":{\"computerName\":\"" + vm.name.toLowerCase(java.util.Locale.ROOT).replace('_', '-') + "\",\"adminUsername\":\"azureuser\"},"
                + "\"networkProfile\":{\"networkInterfaces\":[{\"id\":\"" + vm.nicId() + "\"}]}"
                + (instanceView ? ",\"instanceView\":{\"statuses\":[{\"code\":\"ProvisioningState/succeeded\",\"displayStatus\":\"Provisioning succeeded\"},"
                        + "{\"code\":\"PowerState/" + (vm.running ? "running" : "deallocated") + "\",\"displayStatus\":\"VM "
                        + (vm.running ? "running" : "deallocated") + "\"}]}" : "")
                + "}}";
    }

    /** Classic service management: the hosted services of a subscription, and one with its deployment (embed-detail). */
    private void hostedServices(HttpExchange ex, String[] path) throws IOException {
        String subscription = path[1];
        if (ex.getRequestHeaders().getFirst("x-ms-version") == null) {
            classicError(ex, 400, "MissingOrInvalidRequiredHeader", "A required header representing service version is missing or invalid.");
            return;
        }
        if (!subscriptions.containsKey(subscription)) {
            classicError(ex, 403, "ForbiddenError", "The server failed to authenticate the request. Verify that the certificate is valid and is associated with this subscription.");
            return;
        }
        String ns = "http://schemas.microsoft.com/windowsazure";
        List<Vm> classic = vms.stream().filter(v -> v.classic && v.subscription.equals(subscription)).collect(java.util.stream.Collectors.toList());
        if (path.length == 4) {
            StringBuilder b = new StringBuilder("<HostedServices xmlns=\"" + ns + "\">");
            classic.stream().map(v -> v.group).distinct().forEach(service -> b.append("<HostedService><Url>http://127.0.0.1:").append(getPort())
                    .append('/').append(subscription).append("/services/hostedservices/").append(service).append("</Url><ServiceName>").append(service)
                    .append("</ServiceName>").append(serviceProperties(service)).append("</HostedService>"));
            sendXml(ex, 200, b.append("</HostedServices>").toString());
            return;
        }
        String service = path[4];
        List<Vm> roles = classic.stream().filter(v -> v.group.equals(service)).collect(java.util.stream.Collectors.toList());
        if (path.length != 5 || roles.isEmpty()) {
            classicError(ex, 404, "ResourceNotFound", "The hosted service does not exist.");
            return;
        }
        StringBuilder instances = new StringBuilder();
        StringBuilder roleList = new StringBuilder();
        for (Vm vm : roles) {
            instances.append("<RoleInstance><RoleName>").append(vm.name).append("</RoleName><InstanceName>").append(vm.name)
                    .append("</InstanceName><InstanceStatus>").append(vm.running ? "ReadyRole" : "StoppedVM").append("</InstanceStatus><IpAddress>")
                    .append(vm.privateIp).append("</IpAddress><PowerState>").append(vm.running ? "Started" : "Stopped").append("</PowerState></RoleInstance>");
            roleList.append("<Role><RoleName>").append(vm.name).append("</RoleName><RoleType>PersistentVMRole</RoleType><ConfigurationSets>")
                    .append("<ConfigurationSet><ConfigurationSetType>NetworkConfiguration</ConfigurationSetType><InputEndpoints><InputEndpoint>")
                    .append("<LocalPort>22</LocalPort><Name>SSH</Name><Port>").append(vm.fqdn).append("</Port><Protocol>tcp</Protocol><Vip>")
                    .append(vm.publicIp).append("</Vip></InputEndpoint></InputEndpoints></ConfigurationSet></ConfigurationSets>")
                    .append("<OSVirtualHardDisk><OS>").append(vm.os).append("</OS></OSVirtualHardDisk></Role>");
        }
        sendXml(ex, 200, "<HostedService xmlns=\"" + ns + "\"><Url>http://127.0.0.1:" + getPort() + "/" + subscription + "/services/hostedservices/"
                + service + "</Url><ServiceName>" + service + "</ServiceName>" + serviceProperties(service) + "<Deployments><Deployment><Name>" + service
                + "</Name><DeploymentSlot>Production</DeploymentSlot><PrivateID>" + UUID.nameUUIDFromBytes((subscription + service).getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "")
                + "</PrivateID><Status>Running</Status><Label>" + Base64.getEncoder().encodeToString(service.getBytes(StandardCharsets.UTF_8))
                + "</Label><Url>http://" + service + ".cloudapp.net/</Url><RoleInstanceList>" + instances + "</RoleInstanceList><RoleList>" + roleList
                + "</RoleList></Deployment></Deployments></HostedService>");
    }

    private static String serviceProperties(String service) {
        return "<HostedServiceProperties><Description/><Location>West Europe</Location><Label>"
                + Base64.getEncoder().encodeToString(service.getBytes(StandardCharsets.UTF_8)) + "</Label><Status>Created</Status></HostedServiceProperties>";
    }

    private static void classicError(HttpExchange ex, int status, String code, String message) throws IOException {
        sendXml(ex, status, "<Error xmlns=\"http://schemas.microsoft.com/windowsazure\"><Code>" + code + "</Code><Message>" + message + "</Message></Error>");
    }

    private static void sendXml(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class MigrateProject {
        final String subscription, group, name, created = java.time.Instant.now().toString();
        final String workspaceCustomerId = UUID.randomUUID().toString();
        final String primaryKey = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        final String secondaryKey = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        /** group name -> its assessments' names */
        final Map<String, List<String>> assessments = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
        final List<MigrateMachine> machines = new java.util.concurrent.CopyOnWriteArrayList<>();

        MigrateProject(String subscription, String group, String name) {
            this.subscription = subscription;
            this.group = group;
            this.name = name;
        }

        String id() {
            return "/subscriptions/" + subscription + "/resourceGroups/" + group + "/providers/Microsoft.Migrate/projects/" + name;
        }

        String workspaceId() {
            return "/subscriptions/" + subscription + "/resourceGroups/" + group + "/providers/Microsoft.OperationalInsights/workspaces/" + name + "-ws";
        }

        String toJson() {
            return "{\"id\":\"" + id() + "\",\"name\":\"" + name + "\",\"type\":\"Microsoft.Migrate/projects\",\"location\":\"westeurope\",\"eTag\":\"\\\""
                    + UUID.nameUUIDFromBytes(id().getBytes(StandardCharsets.UTF_8)) + "\\\"\",\"properties\":{\"createdTimestamp\":\"" + created
                    + "\",\"updatedTimestamp\":\"" + created + "\",\"discoveryStatus\":\"Completed\",\"provisioningState\":\"Succeeded\",\"numberOfGroups\":"
                    + assessments.size() + ",\"numberOfMachines\":" + machines.size() + ",\"numberOfAssessments\":"
                    + assessments.values().stream().mapToInt(List::size).sum() + ",\"customerWorkspaceId\":\"" + workspaceId()
                    + "\",\"customerWorkspaceLocation\":\"westeurope\"}}";
        }

        String groupJson(String group) {
            return "{\"id\":\"" + id() + "/groups/" + group + "\",\"name\":\"" + group + "\",\"type\":\"Microsoft.Migrate/projects/groups\","
                    + "\"properties\":{\"machines\":[" + machines.stream().filter(m -> m.groups.contains(group)).map(m -> "\"" + id() + "/machines/" + m.name + "\"")
                            .collect(java.util.stream.Collectors.joining(",")) + "],\"assessments\":[" + assessments.get(group).stream()
                            .map(a -> "\"" + id() + "/groups/" + group + "/assessments/" + a + "\"").collect(java.util.stream.Collectors.joining(","))
                    + "],\"createdTimestamp\":\"" + created + "\"}}";
        }

        String assessmentJson(String group, String assessment) {
            return "{\"id\":\"" + id() + "/groups/" + group + "/assessments/" + assessment + "\",\"name\":\"" + assessment
                    + "\",\"type\":\"Microsoft.Migrate/projects/groups/assessments\",\"properties\":{\"azureLocation\":\"WestEurope\",\"status\":\"Completed\","
                    + "\"numberOfMachines\":" + machines.stream().filter(m -> m.groups.contains(group)).count() + ",\"createdTimestamp\":\"" + created + "\"}}";
        }
    }

    private static final class MigrateMachine {
        final String name, os, vcenterUuid, ip;
        final List<String> groups;

        MigrateMachine(String name, String os, String vcenterUuid, String ip, List<String> groups) {
            this.name = name;
            this.os = os;
            this.vcenterUuid = vcenterUuid;
            this.ip = ip;
            this.groups = groups;
        }

        String toJson(MigrateProject p) {
            return "{\"id\":\"" + p.id() + "/machines/" + name + "\",\"name\":\"" + name + "\",\"type\":\"Microsoft.Migrate/projects/machines\","
                    + "\"properties\":{\"displayName\":\"" + escapeJson(name) + "\",\"operatingSystem\":\"" + escapeJson(os) + "\",\"datacenterMachineId\":\""
                    + vcenterUuid + "\",\"sourceMachineId\":\"" + vcenterUuid + "\",\"groups\":[" + groups.stream().map(g -> "\"" + p.id() + "/groups/" + g + "\"")
                            .collect(java.util.stream.Collectors.joining(",")) + "],\"networkAdapters\":{\"0\":{\"ipAddresses\":[\"" + ip + "\"]}},"
                    + "\"numberOfCores\":1,\"megabytesOfMemory\":1024,\"createdTimestamp\":\"" + p.created + "\",\"updatedTimestamp\":\"" + p.created + "\"}}";
        }
    }

    private static final class Vm {
        final String subscription, group, location, name, os, privateIp, publicIp, fqdn, scaleSet, scaleSetType;
        final boolean classic;
        volatile boolean running;

        Vm(String subscription, String group, String location, String name, String os, boolean running, String privateIp, String publicIp,
           String fqdn, String scaleSet, String scaleSetType, boolean classic) {
            this.subscription = subscription;
            this.group = group;
            this.location = location;
            this.name = name;
            this.os = os;
            this.running = running;
            this.privateIp = privateIp;
            this.publicIp = publicIp;
            this.fqdn = fqdn;
            this.scaleSet = scaleSet;
            this.scaleSetType = scaleSetType;
            this.classic = classic;
        }

        String groupId() {
            return "/subscriptions/" + subscription + "/resourceGroups/" + group;
        }

        String id() {
            return scaleSet == null ? groupId() + "/providers/Microsoft.Compute/virtualMachines/" + name
                    : groupId() + "/providers/Microsoft.Compute/virtualMachineScaleSets/" + scaleSet + "/virtualMachines/" + name.substring(scaleSet.length() + 1);
        }

        String nicId() {
            return scaleSet == null ? groupId() + "/providers/Microsoft.Network/networkInterfaces/" + name + "-nic" : id() + "/networkInterfaces/" + scaleSet + "-nic";
        }

        String publicIpId() {
            return groupId() + "/providers/Microsoft.Network/publicIPAddresses/" + name + "-ip";
        }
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
        List<String> rest = args.length > 1 ? List.of(args).subList(1, args.length) : List.of();
        String[] tenants = rest.stream().filter(a -> !a.startsWith("@")).toArray(String[]::new);
        if (tenants.length == 0) {
            tenants = new String[] {UUID.nameUUIDFromBytes("tenant".getBytes(StandardCharsets.UTF_8)).toString()};
        }
        AzureStandIn standIn = new AzureStandIn(port, tenants);
        for (String file : rest.stream().filter(a -> a.startsWith("@")).toArray(String[]::new)) {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of(file.substring(1)))) {
                String[] f = line.split(";");
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                standIn.subscriptions.putIfAbsent(f[0], tenants[0]);
                standIn.addMigrateProject(f[0], f[1], f[2]);
                standIn.addMigrateMachine(f[0], f[2], f[4], f[5], f[6], f[7], f[3]);
            }
        }
        System.out.println("Azure stand-in listening on 127.0.0.1:" + standIn.getPort() + ", tenants " + String.join(",", tenants));
    }
}
