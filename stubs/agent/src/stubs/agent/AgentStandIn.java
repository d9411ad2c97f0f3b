/*
 * Stands in for the connector (agent) program that runs on an endpoint and talks to the server over
 * the connector channel: protobuf status messages over HTTP (/vlink/...) and commands taken from the
 * long poll (/cs-push/vlink/{guid}/command/next). It registers, confirms its registration, answers
 * status requests with the status of this machine, runs the scripts of the packages it is sent (each
 * package unpacked in its own folder, each script with the interpreter of its kind), and uploads the
 * files the server asks for. It uses the server's own generated protocol classes (target/classes).
 *
 * Start (after `mvn -o compile`):
 *   java -cp target/classes:$(cat target/cp.txt) stubs/agent/src/stubs/agent/AgentStandIn.java [server-url] [work-dir] [host-name]
 * server-url defaults to http://127.0.0.1:8080, work-dir (files it reports and uploads) to a temp folder,
 * host-name (the endpoint's name; give each stand-in on one machine its own) to this machine's host name.
 * Tests start it in-process with new AgentStandIn(server, workDir, hostName).start() and end it with stop().
 */
package stubs.agent;

import com.branovia.config.VagentConfig;
import com.branovia.install.Installer;
import com.branovia.packaging.Packaging;
import com.branovia.vlink.ChannelCommon;
import com.branovia.vlink.VlinkProtocol;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class AgentStandIn {

	private static final Pattern JSON_PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	/** The interpreter a connector runs a script of each kind with; other files are run themselves. */
	private static final Map<String, String> INTERPRETERS = Map.of("sh", "sh", "py", "python3", "pl", "perl", "awk", "awk -f",
			"ps1", "pwsh -File");

	private final String server;
	private final File workDir;
	private final String hostName;
	private volatile boolean stopped;
	private volatile HttpURLConnection polling;
	private final String guid = UUID.randomUUID().toString();
	private String coreId;
	private String token;
	private long seq;
	private final List<VlinkProtocol.CommandStatus> commandStatuses = new ArrayList<>();
	private final List<VlinkProtocol.ResultFile> resultFiles = new ArrayList<>();

	public AgentStandIn(String server, File workDir, String hostName) {
		this.server = server;
		this.workDir = workDir;
		this.hostName = hostName;
		workDir.mkdirs();
	}

	public static void main(String[] args) throws Exception {
		String server = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
		File workDir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("agent-stand-in").toFile();
		AgentStandIn agent = new AgentStandIn(server, workDir, args.length > 2 ? args[2] : InetAddress.getLocalHost().getHostName());
		agent.register();
		agent.poll();
	}

	/** Registers and then takes commands from the long poll in a thread of its own until stop(). */
	public void start() throws IOException {
		register();
		Thread thread = new Thread(() -> {
			try {
				poll();
			} catch (IOException e) {
				if (!stopped) {
					log("long poll failed: " + e);
				}
			}
		}, "agent-stand-in-" + hostName);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		stopped = true;
		HttpURLConnection http = polling;
		if (http != null) {
			http.disconnect();
		}
	}

	private void poll() throws IOException {
		for (int connection = 1; !stopped; connection++) {
			pollOnce(connection);
		}
	}

	void register() throws IOException {
		Map<String, String> answer = json(post("/vlink/" + guid + "/register2", status().toByteArray()));
		coreId = answer.get("coreid");
		token = answer.get("accessToken");
		post("/vlink/" + guid + "/confirmRegistration2", ("{\"coreServerId\":\"" + coreId + "\"}").getBytes(StandardCharsets.UTF_8));
		log("registered as " + guid + " (core id " + coreId + ")");
	}

	/** Takes one command from the long poll and answers it. */
	private void pollOnce(int connection) throws IOException {
		HttpURLConnection http = open("/cs-push/vlink/" + guid + "/command/next?connectionid=" + connection, "GET");
		polling = http;
		http.setReadTimeout((int) TimeUnit.MINUTES.toMillis(70));
		int code = http.getResponseCode();
		if (code != 200) {
			log("long poll answered " + code);
			if (code == 401) {
				register();
			}
			return;
		}
		String type = String.valueOf(http.getContentType());
		byte[] body;
		try (InputStream in = http.getInputStream()) {
			body = in.readAllBytes();
		}
		if (body.length == 0) {
			return;
		}
		if (type.startsWith("application/json")) {
			Map<String, String> command = json(body);
			switch (command.getOrDefault("command", "")) {
			case "updateStatus":
				post("/vlink/" + guid + "/status?statusId=" + command.get("statusId"), status().toByteArray());
				break;
			case "getFile":
				File file = new File(workDir, command.get("localFile"));
				post("/vlink/" + guid + command.get("uploadUrl"), Files.readAllBytes(file.toPath()));
				log("uploaded " + file);
				break;
			default:
				log("unknown command " + command);
			}
		} else {
			runPackage(body);
			post("/vlink/" + guid + "/status", status().toByteArray());
		}
	}

	/**
	 * A package is a zip holding the command sequence in commands/commands.bin, its description in
	 * __PackageInfo/Package.info.bin, and its files (those sent with it under payload/). It is unpacked in a folder
	 * of its own, named by its unique name or, for a package of commands alone, by its first command, where its
	 * commands then run.
	 */
	void runPackage(byte[] pkg) throws IOException {
		VlinkProtocol.CommandSequence sequence = VlinkProtocol.CommandSequence.getDefaultInstance();
		Packaging.PackageInfo info = Packaging.PackageInfo.getDefaultInstance();
		Map<String, byte[]> files = new LinkedHashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (entry.getName().equals("commands/commands.bin")) {
					sequence = VlinkProtocol.CommandSequence.parseFrom(zip.readAllBytes());
				} else if (entry.getName().equals("__PackageInfo/Package.info.bin")) {
					info = Packaging.PackageInfo.parseFrom(zip.readAllBytes());
				} else if (!entry.isDirectory() && !entry.getName().startsWith("commands/") && !entry.getName().startsWith("__PackageInfo/")) {
					files.put(entry.getName().replaceFirst("^payload/", ""), zip.readAllBytes());
				}
			}
		}
		String name = info.getMetaData().getId().getUniqueName();
		if (name.isEmpty()) {
			name = sequence.getCommandsCount() == 0 ? "empty" : sequence.getCommands(0).getCommandId().getId();
		}
		File folder = new File(workDir, "packages/" + name.replaceAll("[^\\w.-]", "_"));
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			File target = new File(folder, file.getKey());
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), file.getValue());
		}
		folder.mkdirs();
		for (VlinkProtocol.Command command : sequence.getCommandsList()) {
			run(command, folder);
		}
	}

	private void run(VlinkProtocol.Command command, File folder) throws IOException {
		ChannelCommon.CommandId id = command.getCommandId();
		VlinkProtocol.CommandStatus.Builder result = VlinkProtocol.CommandStatus.newBuilder().setCommandId(id)
				.setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED);
		log("command " + id.getId() + ": " + command.toString().replace('\n', ' '));
		if (command.hasRunScript()) {
			VagentConfig.ExternalRunnable runnable = command.getRunScript().getRunnable();
			result.setRunnableResult(runScript(runnable, command.getRunScript().getCustomArgs(), folder));
		} else if (command.hasCollectConnectorData() || command.hasCollectEndpointData() || command.hasGetFileContent()
				|| command.hasGetVAgentConfig() || command.hasGetVAgentPackage()) {
			String fileName = id.getId().replaceAll("[^\\w.-]", "_") + ".zip";
			zipWorkDir(new File(workDir, fileName), command.hasGetFileContent() ? command.getGetFileContent().getTargetPath() : null);
			resultFiles.add(VlinkProtocol.ResultFile.newBuilder().setCmdId(id).setFileName(fileName).build());
		} else if (command.hasDeleteFileStatus()) {
			String name = command.getDeleteFileStatus().getFileName();
			new File(workDir, name).delete();
			resultFiles.removeIf(file -> file.getFileName().equals(name));
		}
		// Configuration updates and agent life-cycle commands are taken as they come.
		commandStatuses.add(result.build());
	}

	/**
	 * Writes the runnable's files into the package folder (a file sent empty keeps the payload's copy) and runs its
	 * file there with the interpreter of its kind, its arguments as a shell parses them and its custom arguments as
	 * environment variables.
	 */
	private VlinkProtocol.RunnableResult runScript(VagentConfig.ExternalRunnable runnable, VagentConfig.Dict env, File folder)
			throws IOException {
		for (VagentConfig.ExternalRunnable.File file : runnable.getFilesList()) {
			File target = new File(folder, file.getFilename());
			if (!file.getBuffer().isEmpty() || !target.exists()) {
				Files.write(target.toPath(), file.getBuffer().toByteArray());
			}
		}
		String fileToRun = runnable.getCmdline().getFileToRun();
		String interpreter = INTERPRETERS.get(fileToRun.substring(fileToRun.lastIndexOf('.') + 1).toLowerCase());
		if (interpreter == null) {
			new File(folder, fileToRun).setExecutable(true);
		}
		String line = (interpreter == null ? "" : interpreter + " ") + "\"$0\" " + runnable.getCmdline().getArgs();
		ProcessBuilder process = new ProcessBuilder("/bin/sh", "-c", line, "./" + fileToRun).directory(folder).redirectErrorStream(true);
		for (VagentConfig.Pair pair : env.getValuesList()) {
			process.environment().put(pair.getKey(), pair.getValue().getStr());
		}
		VlinkProtocol.RunnableResult.Builder result = VlinkProtocol.RunnableResult.newBuilder().setUID(runnable.getUID());
		try {
			Process running = process.start();
			String out = new String(running.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			running.waitFor();
			return result.setExitCode(running.exitValue()).setOutMsg(out).setRunState(VlinkProtocol.RunnableResult.RunState.RAN).build();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return result.setRunState(VlinkProtocol.RunnableResult.RunState.CANNOT_RUN).setOutMsg(e.toString()).build();
		}
	}

	private void zipWorkDir(File target, String onlyPath) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target.toPath()))) {
			File[] files = onlyPath != null ? new File[] {new File(onlyPath)} : workDir.listFiles((dir, name) -> !name.endsWith(".zip"));
			for (File file : files == null ? new File[0] : files) {
				if (file.isFile()) {
					zip.putNextEntry(new ZipEntry(file.getName()));
					zip.write(Files.readAllBytes(file.toPath()));
					zip.closeEntry();
				}
			}
		}
	}

	/** The status of this machine, with the results of the commands run so far. */
	VlinkProtocol.Status status() throws IOException {
		Runtime runtime = Runtime.getRuntime();
		return VlinkProtocol.Status.newBuilder().setSeqNumber(++seq)
				.setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
						.setVlinkGuid(guid).setVlinkCoreId(coreId == null ? "" : coreId).setVlinkVersion("vlink 3.8.0").setLoaderVersion("loader_3.8.0")
						.setHostDns(hostName)
						.setOsver(osVersion())
						.setOsArch(System.getProperty("os.arch")).setVlinkPath(workDir.getAbsolutePath())))
				.setMachineState(VlinkProtocol.MachineState.newBuilder()
						.setCpuInfo(VlinkProtocol.CpuInfo.newBuilder().setCpuNumber(runtime.availableProcessors()))
						.setReportTimeEpoch(System.currentTimeMillis() / 1000))
				.setCommandsStatus(VlinkProtocol.CommandsStatus.newBuilder().addAllCommandStatus(commandStatuses))
				.setFiles(VlinkProtocol.FileStatus.newBuilder().addAllFile(resultFiles))
				.setChannelDirPath(workDir.getAbsolutePath())
				.build();
	}

	/**
	 * This machine's OS as a connector names it, the distribution and its version ("Debian Linux 12 (bookworm)"):
	 * the pretty name of /etc/os-release without the "GNU/" of "GNU/Linux"; without that file, Java's OS name and version.
	 */
	private static String osVersion() throws IOException {
		File osRelease = new File("/etc/os-release");
		if (osRelease.isFile()) {
			for (String line : Files.readAllLines(osRelease.toPath())) {
				if (line.startsWith("PRETTY_NAME=")) {
					return line.substring("PRETTY_NAME=".length()).replace("\"", "").replace("GNU/", "");
				}
			}
		}
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	private byte[] post(String path, byte[] body) throws IOException {
		HttpURLConnection http = open(path, "POST");
		http.setRequestProperty("Content-Type", path.endsWith("/confirmRegistration2") ? "application/json" : "application/octet-stream");
		http.setDoOutput(true);
		http.getOutputStream().write(body);
		int code = http.getResponseCode();
		if (code != 200) {
			throw new IOException("POST " + path + " answered " + code);
		}
		try (InputStream in = http.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private HttpURLConnection open(String path, String method) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(server + path).openConnection();
		http.setRequestMethod(method);
		if (token != null) {
			http.setRequestProperty("X-Access-Token", token);
		}
		return http;
	}

	private static Map<String, String> json(byte[] body) {
		Map<String, String> values = new LinkedHashMap<>();
		Matcher matcher = JSON_PAIR.matcher(new String(body, StandardCharsets.UTF_8));
		while (matcher.find()) {
			values.put(matcher.group(1), matcher.group(2).replace("\\/", "/").replace("\\\"", "\""));
		}
		return values;
	}

	private static void log(String message) {
		System.out.println("[agent] " + message);
	}
}
