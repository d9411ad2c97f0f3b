/*
 * Stands in for the connector (agent) program that runs on an endpoint and talks to the server over
 * the connector channel: protobuf status messages over HTTP (/vlink/...) and commands taken from the
 * long poll (/cs-push/vlink/{guid}/command/next). It registers, confirms its registration, answers
 * status requests with the status of this machine, runs the scripts of the packages it is sent (each
 * package unpacked in its own folder, each script with the interpreter its "#!" line names or else the one
 * of its kind), and uploads the files the server asks for. It uses the server's own generated protocol
 * classes (target/classes).
 * What it installs stays in its work folder (packages/<unique name>: the package's description and its agent's
 * state and configuration id), and its status reports those packages, their agents' states and the connector's
 * own package with the features it supports; endpoint data collection lists this machine's Debian packages.
 *
 * Start (after `mvn compile` and `mvn dependency:build-classpath -Dmdep.outputFile=target/cp.txt`):
 *   java -cp target/classes:$(cat target/cp.txt) stubs/agent/src/stubs/agent/AgentStandIn.java [server-url] [work-dir] [host-name] [os] [core-id] [channel-dir]
 * server-url defaults to http://127.0.0.1:8080, work-dir (files it reports and uploads) to a temp folder,
 * host-name (the endpoint's name; give each stand-in on one machine its own) to this machine's host name,
 * os (the OS it reports, e.g. "Microsoft Windows Server 2019") to this machine's, core-id (the endpoint's core id the
 * connector installer was given, by which the server matches the registration to its endpoint) to none, channel-dir (its
 * channel folder as the endpoint names it, e.g. /tmp/channel of a vSphere guest whose files are a folder here) to work-dir.
 * The connector installer stand-in (stubs/connectorinstaller) starts it so; it ends when the server can no longer be reached.
 * Tests start it in-process with new AgentStandIn(server, workDir, hostName).start() and end it with stop().
 */
package stubs.agent;

import com.branovia.config.VagentConfig;
import com.branovia.install.Installer;
import com.branovia.packaging.Packaging;
import com.branovia.vlink.ChannelCommon;
import com.branovia.vlink.VlinkProtocol;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.TextFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class AgentStandIn {

	private static final Pattern JSON_PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private static final String VERSION = "3.8.0";
	/** The connector's own package, with the features (flags) of it that the stand-in carries out. */
	private static final Packaging.PackageMeta CONNECTOR = Packaging.PackageMeta.newBuilder()
			.setId(Packaging.PackageId.newBuilder().setUniqueName("vlink_" + VERSION).setPayloadName("vlink").setPayloadVersion(VERSION))
			.addFlags("ENDPOINT_DATA_COLLECTION").addFlags("KEEP_PACKAGE").build();
	private static final String INFO = "__PackageInfo/Package.info";
	/** The interpreter a connector runs a script of each kind with; other files are run themselves. */
	private static final Map<String, String> INTERPRETERS = Map.of("sh", "sh", "py", "python3", "pl", "perl", "awk", "awk -f",
			"ps1", "pwsh -File");

	private final String server;
	private final File workDir;
	private final String hostName;
	private final String os;
	private volatile boolean stopped;
	private volatile HttpURLConnection polling;
	private final String guid = UUID.randomUUID().toString();
	private String coreId;
	private String channelDir;
	private String token;
	private long seq;
	private final List<VlinkProtocol.CommandStatus> commandStatuses = new ArrayList<>();
	private final List<VlinkProtocol.ResultFile> resultFiles = new ArrayList<>();

	public AgentStandIn(String server, File workDir, String hostName) throws IOException {
		this(server, workDir, hostName, osVersion(), null);
	}

	public AgentStandIn(String server, File workDir, String hostName, String os, String coreId) {
		this.server = server;
		this.workDir = workDir;
		this.hostName = hostName;
		this.os = os;
		this.coreId = coreId;
		workDir.mkdirs();
	}

	public static void main(String[] args) throws Exception {
		String server = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
		File workDir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("agent-stand-in").toFile();
		AgentStandIn agent = new AgentStandIn(server, workDir, args.length > 2 ? args[2] : InetAddress.getLocalHost().getHostName(),
				args.length > 3 && !args[3].isEmpty() ? args[3] : osVersion(), args.length > 4 ? args[4] : null);
		agent.channelDir = args.length > 5 ? args[5] : null;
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
	 * __PackageInfo/Package.info.bin (or as text in Package.info), and its files (those sent with it under payload/).
	 * It is unpacked in a folder of its own, named by its unique name or, for a package of commands alone, by its
	 * first command, where its commands then run.
	 */
	void runPackage(byte[] pkg) throws IOException {
		VlinkProtocol.CommandSequence sequence = VlinkProtocol.CommandSequence.getDefaultInstance();
		Packaging.PackageInfo info = Packaging.PackageInfo.getDefaultInstance();
		Map<String, byte[]> files = new LinkedHashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (entry.getName().equals("commands/commands.bin")) {
					sequence = VlinkProtocol.CommandSequence.parseFrom(zip.readAllBytes());
				} else if (entry.getName().equals(INFO + ".bin")) {
					info = Packaging.PackageInfo.parseFrom(zip.readAllBytes());
				} else if (entry.getName().equals(INFO) && !info.hasMetaData()) {
					Packaging.PackageInfo.Builder text = Packaging.PackageInfo.newBuilder();
					TextFormat.merge(new String(zip.readAllBytes(), StandardCharsets.UTF_8), text);
					info = text.build();
				} else if (!entry.isDirectory() && !entry.getName().startsWith("commands/") && !entry.getName().startsWith("__PackageInfo/")) {
					files.put(entry.getName().replaceFirst("^payload/", ""), zip.readAllBytes());
				}
			}
		}
		String name = info.getMetaData().getId().getUniqueName();
		if (name.isEmpty()) {
			name = sequence.getCommandsCount() == 0 ? "empty" : sequence.getCommands(0).getCommandId().getId();
		}
		File folder = packageFolder(name);
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			File target = new File(folder, file.getKey());
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), file.getValue());
		}
		folder.mkdirs();
		for (VlinkProtocol.Command command : sequence.getCommandsList()) {
			run(command, folder, info);
		}
	}

	private File packageFolder(String uniqueName) {
		return new File(workDir, "packages/" + uniqueName.replaceAll("[^\\w.-]", "_"));
	}

	private void run(VlinkProtocol.Command command, File folder, Packaging.PackageInfo info) throws IOException {
		ChannelCommon.CommandId id = command.getCommandId();
		VlinkProtocol.CommandStatus.Builder result = VlinkProtocol.CommandStatus.newBuilder().setCommandId(id)
				.setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED);
		log("command " + id.getId() + ": " + command.toString().replace('\n', ' '));
		Packaging.PackageMeta agent = agentOf(command);
		if (command.hasRunScript()) {
			VagentConfig.ExternalRunnable runnable = command.getRunScript().getRunnable();
			result.setRunnableResult(runScript(runnable, command.getRunScript().getCustomArgs(), folder));
		} else if (command.hasCollectConnectorData() || command.hasCollectEndpointData() || command.hasGetFileContent()
				|| command.hasGetVAgentConfig() || command.hasGetVAgentPackage()) {
			String fileName = id.getId().replaceAll("[^\\w.-]", "_") + ".zip";
			String onlyPath = command.hasGetFileContent() ? command.getGetFileContent().getTargetPath() : null;
			try {
				if (command.hasCollectEndpointData()) {
					onlyPath = collectEndpointData().getPath();
				}
				zipWorkDir(new File(workDir, fileName), onlyPath);
				resultFiles.add(VlinkProtocol.ResultFile.newBuilder().setCmdId(id).setFileName(fileName).build());
			} catch (IOException e) {
				fail(result, "collecting the files failed: " + e);
			}
		} else if (command.hasInstallPackage()) {
			if (info.getMetaData().getId().getUniqueName().isEmpty()) {
				fail(result, "the package to install holds no description of it");
			} else {
				File description = new File(folder, INFO + ".bin");
				description.getParentFile().mkdirs();
				Files.write(description.toPath(), info.toByteArray());
			}
		} else if (agent != null) {
			File installed = packageFolder(agent.getId().getUniqueName());
			if (new File(installed, INFO + ".bin").isFile()) {
				changeAgent(command, installed);
			} else {
				fail(result, "the package " + agent.getId().getUniqueName() + " is not installed");
			}
		} else if (command.hasDeleteFileStatus()) {
			String name = command.getDeleteFileStatus().getFileName();
			new File(workDir, name).delete();
			resultFiles.removeIf(file -> file.getFileName().equals(name));
		}
		// The connector's own configuration updates and life-cycle commands are taken as they come.
		commandStatuses.add(result.build());
	}

	private static void fail(VlinkProtocol.CommandStatus.Builder result, String message) {
		result.setStatus(VlinkProtocol.CommandStatus.Status.FAILED).setError(VlinkProtocol.Error.newBuilder().setPublicMessage(message));
	}

	/** The installed package an agent command is about, or null for other commands. */
	private static Packaging.PackageMeta agentOf(VlinkProtocol.Command command) {
		if (command.hasVirtualizeAgent()) {
			return command.getVirtualizeAgent().getAgent().getPackageId();
		} else if (command.hasStartAgent()) {
			return command.getStartAgent().getAgent().getPackageId();
		} else if (command.hasStopAgent()) {
			return command.getStopAgent().getAgent().getPackageId();
		} else if (command.hasRestartAgent()) {
			return command.getRestartAgent().getAgent().getPackageId();
		} else if (command.hasUnvirtualizeAgent()) {
			return command.getUnvirtualizeAgent().getAgent().getPackageId();
		} else if (command.hasUpdateConfig() && command.getUpdateConfig().hasVagentConfigUpdate()) {
			return command.getUpdateConfig().getVagentConfigUpdate().getVagentId().getPackageId();
		} else if (command.hasUpdateVAgentConfigId()) {
			return command.getUpdateVAgentConfigId().getAgent().getPackageId();
		} else if (command.hasTakeoverVAgent()) {
			return command.getTakeoverVAgent().getAgent().getPackageId();
		}
		return null;
	}

	/**
	 * Carries out an agent command on its installed package, keeping the agent's state and configuration id in the
	 * package's agent.properties: virtualized it is stopped until started; unvirtualized it is gone, and so is its
	 * package unless it is to be kept (with its configuration id); a kept package taken over is its agent again, running.
	 */
	private static void changeAgent(VlinkProtocol.Command command, File installed) throws IOException {
		File file = new File(installed, "agent.properties");
		Properties agent = new Properties();
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				agent.load(in);
			}
		}
		if (command.hasUnvirtualizeAgent()) {
			if (!command.getUnvirtualizeAgent().getKeepPackage()) {
				try (Stream<Path> files = Files.walk(installed.toPath())) {
					files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
				}
				return;
			}
			agent.remove("state");
		} else if (command.hasVirtualizeAgent() || command.hasStopAgent()) {
			agent.setProperty("state", VlinkProtocol.AgentStatus.State.STOPPED.name());
		} else if (command.hasStartAgent() || command.hasRestartAgent() || command.hasTakeoverVAgent()) {
			agent.setProperty("state", VlinkProtocol.AgentStatus.State.RUNNING.name());
		} else if (command.hasUpdateConfig()) {
			agent.setProperty("configId", command.getUpdateConfig().getVagentConfigUpdate().getConfig().getId());
		} else {
			agent.setProperty("configId", command.getUpdateVAgentConfigId().getConfigId());
		}
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			agent.store(out, null);
		}
	}

	/**
	 * Writes collectedEndpointData.json: the software installed on this machine, its Debian packages as dpkg-query
	 * lists them, each found by its package name.
	 */
	private File collectEndpointData() throws IOException {
		Process dpkg = new ProcessBuilder("dpkg-query", "-W", "-f", "${db:Status-Status}\\t${Package}\\t${Version}\\n").start();
		List<Map<String, Object>> agents = new ArrayList<>();
		for (String line : new String(dpkg.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
			String[] fields = line.split("\t");
			if (fields.length == 3 && fields[0].equals("installed")) {
				agents.add(Map.of("name", fields[1], "searchBy", Map.of("packageName", fields[1]),
						"discoveredData", Map.of("version", fields[2])));
			}
		}
		File file = new File(workDir, "collectedEndpointData.json");
		new ObjectMapper().writeValue(file, Map.of("agents", agents));
		return file;
	}

	/**
	 * Writes the runnable's files into the package folder (a file sent empty keeps the payload's copy), executable as a
	 * connector leaves them, and runs its file there with the interpreter its "#!" line names or else the one of its
	 * kind (a file of another kind is run itself), its arguments as a shell parses them and its custom arguments as environment variables.
	 */
	private VlinkProtocol.RunnableResult runScript(VagentConfig.ExternalRunnable runnable, VagentConfig.Dict env, File folder)
			throws IOException {
		for (VagentConfig.ExternalRunnable.File file : runnable.getFilesList()) {
			File target = new File(folder, file.getFilename());
			if (!file.getBuffer().isEmpty() || !target.exists()) {
				Files.write(target.toPath(), file.getBuffer().toByteArray());
			}
			target.setExecutable(true);
		}
		String fileToRun = runnable.getCmdline().getFileToRun();
		File script = new File(folder, fileToRun);
		String head = script.isFile() ? new String(Files.readAllBytes(script.toPath()), StandardCharsets.ISO_8859_1) + "\n" : "";
		String interpreter = head.startsWith("#!") ? head.substring(2, head.indexOf('\n')).trim()
				: INTERPRETERS.get(fileToRun.substring(fileToRun.lastIndexOf('.') + 1).toLowerCase());
		if (interpreter == null) {
			script.setExecutable(true);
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

	/**
	 * The status of this machine, with the results of the commands run so far, the packages installed (the
	 * connector's own first) and the states of their agents.
	 */
	VlinkProtocol.Status status() throws IOException {
		Runtime runtime = Runtime.getRuntime();
		Packaging.PackageCollection.Builder packages = Packaging.PackageCollection.newBuilder()
				.addPackages(Packaging.PackageEntry.newBuilder().setPackageMeta(CONNECTOR));
		VlinkProtocol.AgentsStatus.Builder agents = VlinkProtocol.AgentsStatus.newBuilder();
		File[] folders = new File(workDir, "packages").listFiles();
		Arrays.sort(folders == null ? new File[0] : folders);
		for (File folder : folders == null ? new File[0] : folders) {
			File description = new File(folder, INFO + ".bin");
			if (!description.isFile()) {
				continue;
			}
			Packaging.PackageMeta meta = Packaging.PackageInfo.parseFrom(Files.readAllBytes(description.toPath())).getMetaData();
			Properties agent = new Properties();
			File agentFile = new File(folder, "agent.properties");
			if (agentFile.isFile()) {
				try (InputStream in = Files.newInputStream(agentFile.toPath())) {
					agent.load(in);
				}
			}
			Packaging.PackageEntry.Builder entry = Packaging.PackageEntry.newBuilder().setPackageMeta(meta);
			if (agent.getProperty("configId") != null) {
				entry.setConfigId(agent.getProperty("configId"));
			}
			packages.addPackages(entry);
			if (agent.getProperty("state") != null) {
				VlinkProtocol.AgentStatus.State state = VlinkProtocol.AgentStatus.State.valueOf(agent.getProperty("state"));
				agents.addAgentStatus(VlinkProtocol.AgentStatus.newBuilder().setVagentData(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(meta))
						.setCurrentState(state).setExpectedState(state).setConfigId(agent.getProperty("configId", "")));
			}
		}
		return VlinkProtocol.Status.newBuilder().setSeqNumber(++seq)
				.setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
						.setVlinkGuid(guid).setVlinkCoreId(coreId == null ? "" : coreId).setVlinkVersion("vlink " + VERSION).setLoaderVersion("loader_" + VERSION)
						.setHostDns(hostName)
						.setOsver(os)
						.setOsArch(System.getProperty("os.arch")).setVlinkPath(workDir.getAbsolutePath())))
				.setMachineState(VlinkProtocol.MachineState.newBuilder()
						.setCpuInfo(VlinkProtocol.CpuInfo.newBuilder().setCpuNumber(runtime.availableProcessors()))
						.setReportTimeEpoch(System.currentTimeMillis() / 1000))
				.setAgentsStatus(agents)
				.setPackageManagerStatus(VlinkProtocol.PackageManagerStatus.newBuilder().setPackageStore(VlinkProtocol.PackageStore.newBuilder()
						.setPackageCollection(packages)))
				.setCommandsStatus(VlinkProtocol.CommandsStatus.newBuilder().addAllCommandStatus(commandStatuses))
				.setFiles(VlinkProtocol.FileStatus.newBuilder().addAllFile(resultFiles))
				.setChannelDirPath(channelDir != null ? channelDir : workDir.getAbsolutePath())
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
