/*
 * Answers SOAP calls by parsing each envelope, checking the session cookie that Login sets (only
 * RetrieveServiceContent and Login pass without a known session), and dispatching on the body's
 * first element to a handler. The handler returns the response's inner XML or throws a Fault.
 * Hosts and VMs live in maps guarded by inventoryLock, and each change notifies that lock to wake
 * pending WaitForUpdatesEx calls. Those calls diff each filter of the session against the values
 * it last reported. The file transfer calls register a one-use id, which the /guestFile handler
 * looks up to read or write the resolved guest path.
 */
package stubs.vcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for a vCenter server as the vSphere web-services (SOAP, urn:vim25) client of the
 * server reaches it over HTTPS at /sdk/vimService: the service content, session login and logout,
 * container views, property filters and their long-poll updates (WaitForUpdatesEx), property
 * retrieval, and the guest operations (start a program, list its process, list, move, delete and
 * create guest files, hand out /guestFile URLs for uploads and downloads). It holds ESX hosts and
 * virtual machines in memory and reports what changes in them. The guests' file system is one
 * folder of this machine (a temp folder unless given, with a tmp/ folder): guest paths (POSIX or
 * "C:\..." form) resolve under it, and a guest program is a script there, or a shell (/bin/sh,
 * /bin/bash) started with such a script as its first argument, run with this machine's shell. It
 * listens on 127.0.0.1 only, with a self-signed certificate made by the JDK's keytool.
 *
 * Run: java stubs/vcenter/src/stubs/vcenter/VCenterStandIn.java [port] [guest-folder] [vms-file]
 * (port 9721 or VCENTER_STUB_PORT; user and password "branovia", guest account "guest"/"guest";
 * two hosts and two Linux VMs, and on the first host the VMs of the file, one a line, its fields
 * split by ";": name;instance UUID;guest OS full name;guest host name;guest IP address).
 * Use "127.0.0.1:port" as the vCenter discovery source's host.
 */
public class VCenterStandIn implements Closeable {

    private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>";
    private static final String ENVELOPE_END = "</soapenv:Body></soapenv:Envelope>";
    private static final String COOKIE = "vmware_soap_session";
    /** Shells a guest program may be, run with a guest script given as their first argument. */
    private static final Set<String> SHELLS = Set.of("/bin/sh", "/bin/bash", "/usr/bin/sh", "/usr/bin/bash");
    /** The first argument of a command line (plain, or in double or single quotes) and the rest. */
    private static final Pattern FIRST_ARGUMENT = Pattern.compile("\\s*(?:\"([^\"]*)\"|'([^']*)'|(\\S+))(.*)", Pattern.DOTALL);

    /** A virtual machine as the inventory holds it. */
    public static final class Vm {
        final String ref;
        final String name;
        final String instanceUuid;
        final String guestFullName;
        final String hostName;
        final String ip;
        final String hostRef;

        Vm(String ref, String name, String instanceUuid, String guestFullName, String hostName, String ip, String hostRef) {
            this.ref = ref;
            this.name = name;
            this.instanceUuid = instanceUuid;
            this.guestFullName = guestFullName;
            this.hostName = hostName;
            this.ip = ip;
            this.hostRef = hostRef;
        }
    }

    /** What a property filter reports: its types and paths, and the values it last reported. */
    private static final class Filter {
        final Map<String, List<String>> paths = new LinkedHashMap<>();
        Map<String, Map<String, String>> reported = new LinkedHashMap<>();
        final Map<String, String> types = new HashMap<>();
    }

    private static final class GuestProcess {
        final Process process;
        final String name;
        final String cmdLine;
        final Instant started = Instant.now();
        final String owner;

        GuestProcess(Process process, String name, String cmdLine, String owner) {
            this.process = process;
            this.name = name;
            this.cmdLine = cmdLine;
            this.owner = owner;
        }
    }

    private final String user;
    private final String password;
    private final String guestUser;
    private final String guestPassword;
    private final Path guestRoot;
    private final Path keyFolder;
    private final HttpsServer server;
    private final Object inventoryLock = new Object();
    private final Map<String, String> hosts = new LinkedHashMap<>();
    private final Map<String, Vm> vms = new LinkedHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Filter>> filtersBySession = new ConcurrentHashMap<>();
    private final Map<String, String> viewTypes = new ConcurrentHashMap<>();
    private final Map<Long, GuestProcess> processes = new ConcurrentHashMap<>();
    private final Map<String, Path> transfers = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong versions = new AtomicLong();

    public VCenterStandIn(int port, String user, String password, String guestUser, String guestPassword, Path guestRoot)
            throws Exception {
        this.user = user;
        this.password = password;
        this.guestUser = guestUser;
        this.guestPassword = guestPassword;
        this.guestRoot = guestRoot.toAbsolutePath().normalize();
        Files.createDirectories(this.guestRoot.resolve("tmp"));
        this.keyFolder = Files.createTempDirectory("vcenter-stand-in-key");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/sdk", this::soap);
        server.createContext("/guestFile", this::guestFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(System.getenv().getOrDefault("VCENTER_STUB_PORT", "9721"));
        Path guests = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("vcenter-guests");
        VCenterStandIn standIn = new VCenterStandIn(port, "branovia", "branovia", "guest", "guest", guests);
        String esx1 = standIn.addHost("esx-01.stand-in.test");
        String esx2 = standIn.addHost("esx-02.stand-in.test");
        standIn.addVm("web-01", UUID.randomUUID().toString(), "Ubuntu Linux (64-bit)", "web-01.stand-in.test", "10.20.0.11", esx1);
        standIn.addVm("db-01", UUID.randomUUID().toString(), "Ubuntu Linux (64-bit)", "db-01.stand-in.test", "10.20.0.12", esx2);
        for (String line : args.length > 2 ? Files.readAllLines(Path.of(args[2])) : List.<String>of()) {
            String[] vm = line.split(";");
            if (vm.length == 5 && !line.startsWith("#")) {
                standIn.addVm(vm[0], vm[1], vm[2], vm[3], vm[4], esx1);
            }
        }
        System.out.println("vCenter stand-in on https://127.0.0.1:" + standIn.getPort() + "/sdk, guests in " + guests);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String addHost(String name) {
        synchronized (inventoryLock) {
            String ref = "host-" + ids.incrementAndGet();
            hosts.put(ref, name);
            inventoryLock.notifyAll();
            return ref;
        }
    }

    public String addVm(String name, String instanceUuid, String guestFullName, String hostName, String ip, String hostRef) {
        synchronized (inventoryLock) {
            String ref = "vm-" + ids.incrementAndGet();
            vms.put(ref, new Vm(ref, name, instanceUuid, guestFullName, hostName, ip, hostRef));
            inventoryLock.notifyAll();
            return ref;
        }
    }

    public void removeVm(String ref) {
        synchronized (inventoryLock) {
            vms.remove(ref);
            inventoryLock.notifyAll();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        processes.values().forEach(p -> p.process.destroyForcibly());
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        try (Stream<Path> files = Files.walk(keyFolder)) {
            files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
            // a temp folder left behind
        }
    }

    private SSLContext selfSignedContext() throws Exception {
        Path store = keyFolder.resolve("stand-in.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "vcenter", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "stand-in", "-keypass", "stand-in")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException("keytool could not make the stand-in's certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- SOAP ----------------------------------------------------------------------------------

    /** A SOAP fault answered with HTTP 500; type is the vim25 fault type. */
    private static final class Fault extends Exception {
        final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private void soap(HttpExchange ex) throws IOException {
        try {
            String session = session(ex);
            Element call;
            try (InputStream in = ex.getRequestBody()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element body = child(factory.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
                call = firstElement(body);
            } catch (Exception e) {
                send(ex, 400, "text/plain", "not a SOAP request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String method = call.getLocalName();
            try {
                if (!"RetrieveServiceContent".equals(method) && !"Login".equals(method) && !sessions.contains(session)) {
                    throw new Fault("NotAuthenticated", "The session is not authenticated.");
                }
                String result = call(ex, method, call, session);
                sendXml(ex, 200, "<" + method + "Response xmlns=\"urn:vim25\">" + (result == null ? "" : result)
                        + "</" + method + "Response>");
            } catch (Fault f) {
                sendXml(ex, 500, "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + esc(f.getMessage())
                        + "</faultstring><detail><" + f.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + f.type
                        + "\"/></detail></soapenv:Fault>");
            }
        } finally {
            ex.close();
        }
    }

    private String call(HttpExchange ex, String method, Element call, String session) throws Fault, IOException {
        switch (method) {
            case "RetrieveServiceContent":
                // Only a few manager references are returned; others the real service content
                // carries, such as the event or authorization manager, are absent, and calls to
                // them fall to the NotSupported fault.
                return "<returnval>" + mor("rootFolder", "Folder", "group-d1") + mor("propertyCollector", "PropertyCollector", "propertyCollector")
                        + mor("viewManager", "ViewManager", "ViewManager")
                        + "<about><name>VMware vCenter Server</name><fullName>vCenter stand-in</fullName><vendor>stand-in</vendor>"
                        + "<version>6.7.0</version><build>1</build><osType>linux-x64</osType><apiType>VirtualCenter</apiType>"
                        + "<apiVersion>6.7</apiVersion><instanceUuid>stand-in</instanceUuid></about>"
                        + mor("sessionManager", "SessionManager", "SessionManager") + mor("searchIndex", "SearchIndex", "SearchIndex")
                        + mor("guestOperationsManager", "GuestOperationsManager", "guestOperationsManager") + "</returnval>";
            case "Login":
                if (!user.equals(text(call, "userName")) || !password.equals(text(call, "password"))) {
                    throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
                }
                String key = UUID.randomUUID().toString();
                sessions.add(key);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=\"" + key + "\"; Path=/; HttpOnly; Secure;");
                return "<returnval><key>" + key + "</key><userName>" + esc(user) + "</userName><fullName>" + esc(user)
                        + "</fullName><locale>en</locale><messageLocale>en</messageLocale></returnval>";
            case "Logout":
                sessions.remove(session);
                filtersBySession.remove(session);
                return null;
            case "CreateContainerView": {
                String ref = "session[" + session + "]view-" + ids.incrementAndGet();
                // Only the requested types are kept. The container and recursive arguments are
                // ignored, so a view covers every host or VM of its types, where the real server
                // limits it to what lies under the given container.
                viewTypes.put(ref, String.join(",", texts(call, "type")));
                return "<returnval type=\"ContainerView\">" + ref + "</returnval>";
            }
            case "DestroyView":
                viewTypes.remove(text(call, "_this"));
                return null;
            case "CreateFilter":
                return createFilter(call, session);
            case "DestroyPropertyFilter": {
                Map<String, Filter> filters = filtersBySession.get(session);
                if (filters != null) {
                    filters.remove(text(call, "_this"));
                }
                return null;
            }
            case "WaitForUpdatesEx":
                return waitForUpdates(call, session);
            case "RetrieveProperties":
                return retrieveProperties(call);
            case "StartProgramInGuest":
                return startProgram(call);
            case "ListProcessesInGuest":
                return listProcesses(call);
            case "ListFilesInGuest":
                return listFiles(call);
            case "InitiateFileTransferToGuest":
                return transferToGuest(call);
            case "InitiateFileTransferFromGuest":
                return transferFromGuest(call);
            case "DeleteFileInGuest":
                guestAccess(call);
                // Files.delete also removes an empty directory, where the real call refuses a
                // directory with a NotAFile fault.
                Files.delete(existing(text(call, "filePath")));
                return null;
            case "MoveFileInGuest": {
                guestAccess(call);
                Path from = existing(text(call, "srcFilePath"));
                Path to = guestPath(text(call, "dstFilePath"));
                if (Boolean.parseBoolean(text(call, "overwrite"))) {
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
                } else if (Files.exists(to)) {
                    throw new Fault("FileAlreadyExists", "The file already exists: " + text(call, "dstFilePath"));
                } else {
                    Files.move(from, to);
                }
                return null;
            }
            case "CreateTemporaryFileInGuest": {
                guestAccess(call);
                String dir = text(call, "directoryPath");
                String guestDir = dir == null || dir.isEmpty() ? "/tmp" : dir;
                Path folder = guestPath(guestDir);
                Files.createDirectories(folder);
                Path file = Files.createTempFile(folder, text(call, "prefix"), text(call, "suffix"));
                return "<returnval>" + esc(guestDir.replaceAll("[/\\\\]+$", "") + "/" + file.getFileName()) + "</returnval>";
            }
            default:
                throw new Fault("NotSupported", "The operation " + method + " is not supported by the stand-in.");
        }
    }

    private String createFilter(Element call, String session) throws Fault {
        Element spec = child(call, "spec");
        Filter filter = new Filter();
        // Only the propSet part of the spec is read. Its objectSet and traversal specs are
        // ignored, so the filter reports every host or VM of the listed types, not just the
        // objects the spec reaches from its starting object as on the real server.
        for (Element propSet : children(spec, "propSet")) {
            filter.paths.put(text(propSet, "type"), texts(propSet, "pathSet"));
        }
        String ref = "session[" + session + "]filter-" + ids.incrementAndGet();
        filtersBySession.computeIfAbsent(session, s -> new ConcurrentHashMap<>()).put(ref, filter);
        return "<returnval type=\"PropertyFilter\">" + ref + "</returnval>";
    }

    /**
     * Reports, per filter of the session, the objects that entered, changed or left since the last
     * report; with a version given and nothing changed, it waits for a change up to maxWaitSeconds.
     */
    private String waitForUpdates(Element call, String session) {
        // Only whether version is empty matters; its value is never compared. Each call with any
        // version reports the changes since this session's previous report of each filter.
        boolean first = text(call, "version") == null || text(call, "version").isEmpty();
        Element options = child(call, "options");
        String maxWait = options == null ? null : text(options, "maxWaitSeconds");
        // With maxWaitSeconds unset, the deadline is the current time, so a call with a version
        // returns at once when nothing changed. The real server waits without limit in that case
        // and returns at once only for zero.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(maxWait == null ? 0 : Long.parseLong(maxWait));
        synchronized (inventoryLock) {
            while (true) {
                StringBuilder filterSet = new StringBuilder();
                Map<String, Filter> filters = filtersBySession.getOrDefault(session, Map.of());
                for (Map.Entry<String, Filter> entry : filters.entrySet()) {
                    String objects = diff(entry.getValue(), first);
                    if (!objects.isEmpty()) {
                        filterSet.append("<filterSet><filter type=\"PropertyFilter\">").append(entry.getKey()).append("</filter>")
                                .append(objects).append("</filterSet>");
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (filterSet.length() > 0 || first || left <= 0) {
                    return filterSet.length() == 0 && !first ? null
                            : "<returnval><version>" + versions.incrementAndGet() + "</version>" + filterSet + "</returnval>";
                }
                try {
                    inventoryLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    private String diff(Filter filter, boolean all) {
        Map<String, Map<String, String>> now = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> typePaths : filter.paths.entrySet()) {
            for (String ref : objectsOf(typePaths.getKey())) {
                Map<String, String> values = new LinkedHashMap<>();
                for (String path : typePaths.getValue()) {
                    String value = value(typePaths.getKey(), ref, path);
                    if (value != null) {
                        values.put(path, value);
                    }
                }
                now.put(ref, values);
                filter.types.put(ref, typePaths.getKey());
            }
        }
        Map<String, Map<String, String>> before = all ? Map.of() : filter.reported;
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> object : now.entrySet()) {
            Map<String, String> old = before.get(object.getKey());
            StringBuilder changes = new StringBuilder();
            for (Map.Entry<String, String> value : object.getValue().entrySet()) {
                if (old == null || !Objects.equals(old.get(value.getKey()), value.getValue())) {
                    changes.append("<changeSet><name>").append(esc(value.getKey())).append("</name><op>assign</op>")
                            .append(value.getValue()).append("</changeSet>");
                }
            }
            if (old != null) {
                for (String path : old.keySet()) {
                    if (!object.getValue().containsKey(path)) {
                        changes.append("<changeSet><name>").append(esc(path)).append("</name><op>remove</op></changeSet>");
                    }
                }
            }
            if (old == null || changes.length() > 0) {
                out.append("<objectSet><kind>").append(old == null ? "enter" : "modify").append("</kind>")
                        .append(mor("obj", filter.types.get(object.getKey()), object.getKey())).append(changes).append("</objectSet>");
            }
        }
        for (String gone : before.keySet()) {
            if (!now.containsKey(gone)) {
                out.append("<objectSet><kind>leave</kind>").append(mor("obj", filter.types.get(gone), gone)).append("</objectSet>");
            }
        }
        filter.reported = now;
        return out.toString();
    }

    private List<String> objectsOf(String type) {
        switch (type) {
            case "VirtualMachine":
                return new ArrayList<>(vms.keySet());
            case "HostSystem":
                return new ArrayList<>(hosts.keySet());
            default:
                return List.of();
        }
    }

    /** A property as a vim25 "val" element, or null when the object has no such property. */
    private String value(String type, String ref, String path) {
        if ("HostSystem".equals(type)) {
            return "name".equals(path) && hosts.containsKey(ref) ? val("xsd:string", hosts.get(ref)) : null;
        }
        if ("GuestOperationsManager".equals(type)) {
            switch (path) {
                case "fileManager":
                    return "<val type=\"GuestFileManager\" xsi:type=\"ManagedObjectReference\">guestOperationsFileManager</val>";
                case "processManager":
                    return "<val type=\"GuestProcessManager\" xsi:type=\"ManagedObjectReference\">guestOperationsProcessManager</val>";
                default:
                    return null;
            }
        }
        Vm vm = vms.get(ref);
        if (vm == null || !"VirtualMachine".equals(type)) {
            return null;
        }
        switch (path) {
            case "name":
                return val("xsd:string", vm.name);
            case "config.instanceUuid":
                return val("xsd:string", vm.instanceUuid);
            case "config.guestFullName":
            case "guest.guestFullName":
                return val("xsd:string", vm.guestFullName);
            case "guest.hostName":
                return val("xsd:string", vm.hostName);
            case "guest.ipAddress":
                return val("xsd:string", vm.ip);
            case "guest.net":
                // Every VM reports one connected NIC on a network named "VM Network", carrying
                // only its single configured address.
                return "<val xsi:type=\"ArrayOfGuestNicInfo\"><GuestNicInfo xsi:type=\"GuestNicInfo\"><network>VM Network</network>"
                        + "<ipAddress>" + esc(vm.ip) + "</ipAddress><connected>true</connected><deviceConfigId>4000</deviceConfigId>"
                        + "</GuestNicInfo></val>";
            // Tools status, tools version and power state are fixed values: every VM reads as
            // powered on, with running, current tools, whatever the real state would be.
            case "guest.toolsRunningStatus":
                return val("xsd:string", "guestToolsRunning");
            case "guest.toolsVersionStatus2":
                return val("xsd:string", "guestToolsCurrent");
            case "guest.toolsVersion":
                return val("xsd:string", "11333");
            case "runtime.powerState":
                return "<val xsi:type=\"VirtualMachinePowerState\">poweredOn</val>";
            case "runtime.host":
                return "<val type=\"HostSystem\" xsi:type=\"ManagedObjectReference\">" + vm.hostRef + "</val>";
            case "summary.config.vmPathName":
                return val("xsd:string", "[datastore1] " + vm.name + "/" + vm.name + ".vmx");
            default:
                return null;
        }
    }

    private String retrieveProperties(Element call) {
        StringBuilder out = new StringBuilder();
        synchronized (inventoryLock) {
            for (Element spec : children(call, "specSet")) {
                Map<String, List<String>> paths = new LinkedHashMap<>();
                for (Element propSet : children(spec, "propSet")) {
                    paths.put(text(propSet, "type"), texts(propSet, "pathSet"));
                }
                for (Element objectSet : children(spec, "objectSet")) {
                    Element obj = child(objectSet, "obj");
                    String type = obj.getAttribute("type");
                    List<String> refs = "ContainerView".equals(type) ? null : List.of(obj.getTextContent());
                    for (Map.Entry<String, List<String>> typePaths : paths.entrySet()) {
                        List<String> objects = refs != null ? (typePaths.getKey().equals(type) ? refs : List.of())
                                : (viewTypes.getOrDefault(obj.getTextContent(), "").contains(typePaths.getKey())
                                        ? objectsOf(typePaths.getKey()) : List.of());
                        for (String ref : objects) {
                            StringBuilder props = new StringBuilder();
                            for (String path : typePaths.getValue()) {
                                String value = value(typePaths.getKey(), ref, path);
                                if (value != null) {
                                    props.append("<propSet><name>").append(esc(path)).append("</name>").append(value).append("</propSet>");
                                }
                            }
                            out.append("<returnval>").append(mor("obj", typePaths.getKey(), ref)).append(props).append("</returnval>");
                        }
                    }
                }
            }
        }
        return out.toString();
    }

    // ---- guest operations ------------------------------------------------------------------------

    /** Checks the VM and the guest login of a guest operation. */
    private void guestAccess(Element call) throws Fault {
        String ref = text(call, "vm");
        Vm vm;
        synchronized (inventoryLock) {
            vm = vms.get(ref);
        }
        if (vm == null) {
            throw new Fault("ManagedObjectNotFound", "The object 'vim.VirtualMachine:" + ref + "' has already been deleted or has not been completely created");
        }
        Element auth = child(call, "auth");
        if (auth == null || !guestUser.equals(text(auth, "username")) || !guestPassword.equals(text(auth, "password"))) {
            throw new Fault("InvalidGuestLogin", "Failed to authenticate with the guest operating system using the supplied credentials.");
        }
    }

    /** A guest path (POSIX or Windows form) as a path under the guests' folder. */
    private Path guestPath(String guestPath) throws Fault {
        // Every VM resolves to the same folder, so all guests share one file system. The drive
        // letter is dropped, so "C:\tmp\x" and "/tmp/x" name the same file.
        String relative = guestPath == null ? "" : guestPath.replace('\\', '/').replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+", "");
        Path path = guestRoot.resolve(relative).normalize();
        if (!path.startsWith(guestRoot)) {
            throw new Fault("GuestPermissionDenied", "Access to " + guestPath + " is denied.");
        }
        return path;
    }

    private Path existing(String guestPath) throws Fault {
        Path path = guestPath(guestPath);
        if (!Files.exists(path)) {
            throw new Fault("FileNotFound", "File " + guestPath + " was not found");
        }
        return path;
    }

    /**
     * Runs a program the guest holds (a script in the guests' folder) with this machine's shell,
     * in its working directory or the guests' folder; a shell program (e.g. "/bin/bash" with
     * "/tmp/setup.sh a b") runs the guest script of its first argument with this machine's shell
     * of that name. A script outside the guests' folder is not found, so nothing of this machine
     * outside that folder is run.
     */
    private String startProgram(Element call) throws Fault, IOException {
        guestAccess(call);
        Element spec = child(call, "spec");
        String program = text(spec, "programPath");
        String arguments = text(spec, "arguments");
        String shell = "/bin/sh";
        String script = program;
        String scriptArguments = Objects.requireNonNullElse(arguments, "");
        Matcher first = FIRST_ARGUMENT.matcher(scriptArguments);
        if (SHELLS.contains(program) && first.matches()) {
            shell = program;
            script = first.group(1) != null ? first.group(1) : first.group(2) != null ? first.group(2) : first.group(3);
            scriptArguments = first.group(4);
        }
        Path programFile = existing(script);
        if (!Files.isRegularFile(programFile)) {
            throw new Fault("FileNotFound", "File " + script + " was not found");
        }
        String workingDirectory = text(spec, "workingDirectory");
        Path folder = workingDirectory == null || workingDirectory.isEmpty() ? guestRoot : existing(workingDirectory);
        // The program runs as this machine's user. The guest user name from auth is only recorded
        // as the owner shown in process listings.
        List<String> command = new ArrayList<>(List.of("/bin/sh", "-c", "exec " + shell + " \"$0\" " + scriptArguments,
                programFile.toString()));
        Process process = new ProcessBuilder(command).directory(folder.toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        processes.put(process.pid(), new GuestProcess(process, programFile.getFileName().toString(),
                program + (arguments == null || arguments.isEmpty() ? "" : " " + arguments), text(child(call, "auth"), "username")));
        return "<returnval>" + process.pid() + "</returnval>";
    }

    private String listProcesses(Element call) throws Fault {
        guestAccess(call);
        List<String> pids = texts(call, "pids");
        StringBuilder out = new StringBuilder();
        // Processes are not kept per VM, so a listing on any VM shows every program started
        // through any VM.
        for (Map.Entry<Long, GuestProcess> entry : processes.entrySet()) {
            if (!pids.isEmpty() && !pids.contains(String.valueOf(entry.getKey()))) {
                continue;
            }
            GuestProcess p = entry.getValue();
            out.append("<returnval><name>").append(esc(p.name)).append("</name><pid>").append(entry.getKey()).append("</pid><owner>")
                    .append(esc(p.owner)).append("</owner><cmdLine>").append(esc(p.cmdLine)).append("</cmdLine><startTime>")
                    .append(p.started).append("</startTime>");
            if (!p.process.isAlive()) {
                // The end time is the time of this listing, not when the process ended, so it
                // moves forward between calls for the same finished process.
                out.append("<endTime>").append(Instant.now()).append("</endTime><exitCode>").append(p.process.exitValue()).append("</exitCode>");
            }
            out.append("</returnval>");
        }
        return out.toString();
    }

    private String listFiles(Element call) throws Fault, IOException {
        guestAccess(call);
        Path path = existing(text(call, "filePath"));
        int index = Integer.parseInt(Objects.requireNonNullElse(text(call, "index"), "0"));
        int max = Integer.parseInt(Objects.requireNonNullElse(text(call, "maxResults"), "50"));
        List<String> entries = new ArrayList<>();
        if (Files.isDirectory(path)) {
            entries.add(fileInfo(".", path));
            entries.add(fileInfo("..", path));
            try (Stream<Path> children = Files.list(path)) {
                children.sorted().forEach(child -> entries.add(fileInfo(child.getFileName().toString(), child)));
            }
        } else {
            entries.add(fileInfo(path.getFileName().toString(), path));
        }
        int end = Math.min(entries.size(), index + max);
        StringBuilder out = new StringBuilder("<returnval>");
        for (String entry : entries.subList(Math.min(index, end), end)) {
            out.append(entry);
        }
        return out.append("<remaining>").append(entries.size() - end).append("</remaining></returnval>").toString();
    }

    private static String fileInfo(String name, Path path) {
        long size = Files.isRegularFile(path) ? path.toFile().length() : 0;
        return "<files><path>" + esc(name) + "</path><type>" + (Files.isDirectory(path) ? "directory" : "file")
                + "</type><size>" + size + "</size><attributes xsi:type=\"GuestPosixFileAttributes\"/></files>";
    }

    private String transferToGuest(Element call) throws Fault {
        guestAccess(call);
        Path path = guestPath(text(call, "guestFilePath"));
        if (!Files.isDirectory(path.getParent())) {
            throw new Fault("FileNotFound", "File " + text(call, "guestFilePath") + " was not found");
        }
        if (Files.exists(path) && !Boolean.parseBoolean(text(call, "overwrite"))) {
            throw new Fault("FileAlreadyExists", "The file already exists: " + text(call, "guestFilePath"));
        }
        String id = UUID.randomUUID().toString();
        transfers.put(id, path);
        return "<returnval>https://*/guestFile?id=" + id + "&amp;token=" + UUID.randomUUID() + "</returnval>";
    }

    private String transferFromGuest(Element call) throws Fault {
        guestAccess(call);
        Path path = existing(text(call, "guestFilePath"));
        if (Files.isDirectory(path)) {
            throw new Fault("NotAFile", text(call, "guestFilePath") + " is not a file");
        }
        String id = UUID.randomUUID().toString();
        transfers.put(id, path);
        return "<returnval><attributes xsi:type=\"GuestPosixFileAttributes\"/><size>" + path.toFile().length() + "</size><url>https://*/guestFile?id="
                + id + "&amp;token=" + UUID.randomUUID() + "</url></returnval>";
    }

    /** Uploads (PUT) and downloads (GET) through the URLs the file transfer calls handed out; each URL serves once. */
    private void guestFile(HttpExchange ex) throws IOException {
        try {
            String query = Objects.requireNonNullElse(ex.getRequestURI().getQuery(), "");
            String id = query.replaceFirst("^.*?id=([^&]*).*$", "$1");
            Path path = transfers.remove(id);
            if (path == null) {
                send(ex, 404, "text/plain", "unknown transfer".getBytes(StandardCharsets.UTF_8));
            } else if ("PUT".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                }
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(path));
            }
        } finally {
            ex.close();
        }
    }

    // ---- XML helpers -----------------------------------------------------------------------------

    private static String session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return "";
        }
        String value = cookie.replaceFirst("^.*" + COOKIE + "=\"?([^\";]*).*$", "$1");
        return value.equals(cookie) ? "" : value;
    }

    private static String mor(String element, String type, String value) {
        return "<" + element + " type=\"" + type + "\">" + esc(value) + "</" + element + ">";
    }

    private static String val(String xsiType, String text) {
        return "<val xsi:type=\"" + xsiType + "\">" + esc(text) + "</val>";
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getLocalName())) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static List<String> texts(Element parent, String name) {
        List<String> result = new ArrayList<>();
        for (Element e : children(parent, name)) {
            result.add(e.getTextContent());
        }
        return result;
    }

    private static void sendXml(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/xml; charset=utf-8", (ENVELOPE_START + body + ENVELOPE_END).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
