/*
 * Stands in for the WinRM service of a Windows host: WS-Management over HTTP (/wsman) as winrm4j
 * speaks it, that is creating a cmd shell, running a command in it, receiving the command's stdout,
 * stderr and exit code, signalling it and deleting the shell. It listens on 127.0.0.1 only and asks
 * for HTTP basic authentication of its one account.
 *
 * Commands run with this machine's shell (sh). The host's drive is a folder of this machine (for the
 * connector tests, the folder that .ci/services shares over Samba as C$): a "X:\a\b" path on a
 * command line or as the shell's working directory is mapped into it, a leading "cmd /c" is dropped,
 * and a file named first on the command line (a batch file, a program) is run as a shell script.
 *
 * Start: java stubs/winrm/src/stubs/winrm/WinRmStandIn.java [port] [drive-folder] [user] [password]
 * (port 9722 or WINRM_STUB_PORT, drive folder /tmp/smbendpoint/C, account smbendpoint / smbendpoint).
 */
package stubs.winrm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each request passes the basic-auth check in handle, is parsed and dispatched by its
 * WS-Addressing action in answer, and its reply is wrapped in a SOAP envelope; shells and commands
 * live in two maps keyed by upper-case UUIDs, and a command leaves its map once a Receive has seen
 * it end or a Signal has killed it.
 */
public class WinRmStandIn {

	static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	static final String WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
	static final String WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
	static final String SHELL = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell";
	static final String TRANSFER = "http://schemas.xmlsoap.org/ws/2004/09/transfer";
	static final String DONE = SHELL + "/CommandState/Done";
	static final String RUNNING = SHELL + "/CommandState/Running";

	private static final Pattern CMD_C = Pattern.compile("(?is)^\\s*cmd(?:\\.exe)?\\s+/c\\s+(.*)$");
	private static final Pattern DRIVE_PATH = Pattern.compile("\\b[A-Za-z]:\\\\([^\"\\s]*)");
	private static final Pattern TIMEOUT = Pattern.compile("PT([0-9.]+)S");

	/** A shell: its working folder and environment. */
	private static class Shell {
		File workingDir;
		Map<String, String> environment = new LinkedHashMap<>();
	}

	/** A running command and its output, read while it runs. */
	private static class Command {
		Process process;
		CompletableFuture<byte[]> stdout;
		CompletableFuture<byte[]> stderr;
	}

	private final HttpServer server;
	private final File drive;
	private final String authorization;
	private final Map<String, Shell> shells = new ConcurrentHashMap<>();
	private final Map<String, Command> commands = new ConcurrentHashMap<>();

	public WinRmStandIn(int port, File drive, String user, String password) throws IOException {
		this.drive = drive;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/wsman", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(System.getenv().getOrDefault("WINRM_STUB_PORT", "9722"));
		File drive = new File(args.length > 1 ? args[1] : "/tmp/smbendpoint/C");
		WinRmStandIn standIn = new WinRmStandIn(port, drive, args.length > 2 ? args[2] : "smbendpoint", args.length > 3 ? args[3] : "smbendpoint");
		System.out.println("WinRM stand-in on 127.0.0.1:" + standIn.getPort() + ", drive " + drive);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		commands.values().forEach(command -> command.process.destroyForcibly());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"WSMAN\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			Document request;
			try (InputStream in = exchange.getRequestBody()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
			}
			String action = text(request, WSA, "Action");
			String messageId = text(request, WSA, "MessageID");
			String body;
			try {
				body = answer(action, request);
			} catch (IllegalArgumentException e) {
				send(exchange, 500, envelope(WSA + "/fault", messageId, fault(e.getMessage())));
				return;
			}
			send(exchange, 200, envelope(action + "Response", messageId, body));
		} catch (Exception e) {
			send(exchange, 500, envelope(WSA + "/fault", null, fault(String.valueOf(e))));
		} finally {
			exchange.close();
		}
	}

	private String answer(String action, Document request) throws Exception {
		String shellId = selector(request, "ShellId");
		switch (action) {
			case TRANSFER + "/Create":
				return create(request);
			case TRANSFER + "/Delete":
				shell(shellId);
				// Deleting a shell here only forgets it, and commands started in it keep running,
				// whereas WinRM ends the processes of a shell it deletes.
				shells.remove(shellId);
				return "";
			case SHELL + "/Command":
				return command(shell(shellId), request);
			case SHELL + "/Receive":
				shell(shellId);
				return receive(attribute(request, SHELL, "DesiredStream", "CommandId"), request);
			case SHELL + "/Signal":
				shell(shellId);
				String commandId = attribute(request, SHELL, "Signal", "CommandId");
				Command command = commands.remove(commandId);
				if (command != null) {
					// The signal's code is ignored and the process is always killed forcibly,
					// while WinRM tells a Ctrl+C signal apart from a terminate signal.
					command.process.destroyForcibly();
				}
				return "<rsp:SignalResponse/>";
			default:
				throw new IllegalArgumentException("The action is not supported: " + action);
		}
	}

	private String create(Document request) {
		Shell shell = new Shell();
		String workingDirectory = text(request, SHELL, "WorkingDirectory");
		shell.workingDir = workingDirectory == null ? drive : new File(mapPaths(workingDirectory.trim()));
		if (!shell.workingDir.isDirectory()) {
			throw new IllegalArgumentException("The directory name is invalid: " + workingDirectory);
		}
		NodeList variables = request.getElementsByTagNameNS(SHELL, "Variable");
		for (int i = 0; i < variables.getLength(); i++) {
			Element variable = (Element) variables.item(i);
			shell.environment.put(variable.getAttribute("Name"), variable.getTextContent());
		}
		String shellId = UUID.randomUUID().toString().toUpperCase();
		shells.put(shellId, shell);
		return "<x:ResourceCreated><a:Address>http://127.0.0.1:" + getPort() + "/wsman</a:Address><a:ReferenceParameters>"
				+ "<w:ResourceURI>" + SHELL + "/cmd</w:ResourceURI><w:SelectorSet><w:Selector Name=\"ShellId\">" + shellId
				+ "</w:Selector></w:SelectorSet></a:ReferenceParameters></x:ResourceCreated>";
	}

	private String command(Shell shell, Document request) throws IOException {
		StringBuilder line = new StringBuilder(String.valueOf(text(request, SHELL, "Command")));
		NodeList arguments = request.getElementsByTagNameNS(SHELL, "Arguments");
		for (int i = 0; i < arguments.getLength(); i++) {
			line.append(' ').append(arguments.item(i).getTextContent());
		}
		ProcessBuilder builder = new ProcessBuilder("sh", "-c", toShellLine(line.toString(), shell.workingDir));
		builder.directory(shell.workingDir);
		builder.environment().putAll(shell.environment);
		Command command = new Command();
		command.process = builder.start();
		command.process.getOutputStream().close();
		command.stdout = readAll(command.process.getInputStream());
		command.stderr = readAll(command.process.getErrorStream());
		String commandId = UUID.randomUUID().toString().toUpperCase();
		commands.put(commandId, command);
		return "<rsp:CommandResponse><rsp:CommandId>" + commandId + "</rsp:CommandId></rsp:CommandResponse>";
	}

	/**
	 * Answers with the command's whole output and exit code once it has ended, or with no output
	 * and the running state when it has not ended within the request's operation timeout.
	 */
	private String receive(String commandId, Document request) throws Exception {
		Command command = commands.get(commandId);
		if (command == null) {
			throw new IllegalArgumentException("The command is not known: " + commandId);
		}
		Matcher timeout = TIMEOUT.matcher(String.valueOf(text(request, WSMAN, "OperationTimeout")));
		long millis = timeout.find() ? (long) (Double.parseDouble(timeout.group(1)) * 1000) : 60_000;
		if (!command.process.waitFor(millis, TimeUnit.MILLISECONDS)) {
			return "<rsp:ReceiveResponse><rsp:Stream Name=\"stdout\" CommandId=\"" + commandId + "\"></rsp:Stream>"
					+ "<rsp:CommandState CommandId=\"" + commandId + "\" State=\"" + RUNNING + "\"/></rsp:ReceiveResponse>";
		}
		commands.remove(commandId);
		return "<rsp:ReceiveResponse>" + stream("stdout", commandId, command.stdout.get()) + stream("stderr", commandId, command.stderr.get())
				+ "<rsp:CommandState CommandId=\"" + commandId + "\" State=\"" + DONE + "\"><rsp:ExitCode>"
				+ command.process.exitValue() + "</rsp:ExitCode></rsp:CommandState></rsp:ReceiveResponse>";
	}

	/**
	 * The command line as sh runs it: without "cmd /c", with the drive's paths mapped, and a file
	 * named first run as a shell script.
	 */
	String toShellLine(String commandLine, File workingDir) {
		Matcher cmd = CMD_C.matcher(commandLine);
		String line = mapPaths(cmd.matches() ? cmd.group(1) : commandLine).trim();
		String first;
		if (line.startsWith("\"")) {
			int end = line.indexOf('"', 1);
			first = end < 0 ? line.substring(1) : line.substring(1, end);
		} else {
			first = line.split("\\s+", 2)[0];
		}
		File file = new File(first);
		if (!file.isAbsolute()) {
			file = new File(workingDir, first);
		}
		return file.isFile() ? "sh " + line : line;
	}

	private String mapPaths(String text) {
		Matcher matcher = DRIVE_PATH.matcher(text);
		StringBuilder mapped = new StringBuilder();
		while (matcher.find()) {
			String path = drive.getPath() + "/" + matcher.group(1).replace('\\', '/');
			matcher.appendReplacement(mapped, Matcher.quoteReplacement(path));
		}
		matcher.appendTail(mapped);
		return mapped.toString();
	}

	private Shell shell(String shellId) {
		Shell shell = shellId == null ? null : shells.get(shellId);
		if (shell == null) {
			throw new IllegalArgumentException("The shell is not known: " + shellId);
		}
		return shell;
	}

	private static CompletableFuture<byte[]> readAll(InputStream in) {
		CompletableFuture<byte[]> result = new CompletableFuture<>();
		Thread reader = new Thread(() -> {
			try (in) {
				result.complete(in.readAllBytes());
			} catch (IOException e) {
				result.completeExceptionally(e);
			}
		});
		reader.setDaemon(true);
		reader.start();
		return result;
	}

	private static String stream(String name, String commandId, byte[] content) {
		return "<rsp:Stream Name=\"" + name + "\" CommandId=\"" + commandId + "\">" + Base64.getEncoder().encodeToString(content) + "</rsp:Stream>"
				+ "<rsp:Stream Name=\"" + name + "\" CommandId=\"" + commandId + "\" End=\"true\"></rsp:Stream>";
	}

	private static String text(Document document, String namespace, String name) {
		NodeList nodes = document.getElementsByTagNameNS(namespace, name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String attribute(Document document, String namespace, String element, String name) {
		NodeList nodes = document.getElementsByTagNameNS(namespace, element);
		if (nodes.getLength() == 0) {
			return null;
		}
		Element found = (Element) nodes.item(0);
		return found.hasAttribute(name) ? found.getAttribute(name) : found.getAttributeNS(SHELL, name);
	}

	private static String selector(Document document, String name) {
		NodeList nodes = document.getElementsByTagNameNS(WSMAN, "Selector");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element selector = (Element) nodes.item(i);
			if (name.equals(selector.getAttribute("Name"))) {
				return selector.getTextContent().trim();
			}
		}
		return null;
	}

	private static String fault(String reason) {
		return "<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
				+ escape(reason) + "</s:Text></s:Reason></s:Fault>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String envelope(String action, String relatesTo, String body) {
		return "<s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:a=\"" + WSA + "\" xmlns:w=\"" + WSMAN + "\" xmlns:rsp=\"" + SHELL
				+ "\" xmlns:x=\"" + TRANSFER + "\"><s:Header><a:Action>" + action + "</a:Action><a:MessageID>uuid:" + UUID.randomUUID()
				+ "</a:MessageID><a:To>" + WSA + "/role/anonymous</a:To>" + (relatesTo == null ? "" : "<a:RelatesTo>" + relatesTo + "</a:RelatesTo>")
				+ "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
