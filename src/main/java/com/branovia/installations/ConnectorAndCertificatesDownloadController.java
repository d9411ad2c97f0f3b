/*
 * Serves connector installer binaries, WSUS certificates and a third-party certificate over HTTP.
 * Each one can be sent as a file attachment or as a SHA-256 digest string, and zipped installation
 * logs can be uploaded back. Every download endpoint builds a File from configured directories and
 * hands it to one of two shared writers, copyFileToResponse or sendSha256DigestToResponse, which
 * set the error status themselves. Installer requests go through processConnectorInstaller, which
 * picks the binary from policy when the name "by-policy" is given. Uploads are saved, unzipped
 * beside themselves, parsed for the install state log and recorded in the audit log, after which
 * the logs directory is pruned.
 */
package com.branovia.installations;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.AgentService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.installations.utils.InstallationUtil;
import com.branovia.model.PolicyRule;
import com.branovia.model.shared.LogLevel;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ConnectorInstallStatusFileUtil;
import com.branovia.utils.LocalizedMessageData;
import com.branovia.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller to access and download connector installation files.
 */

@Controller
@RequestMapping("/install")
public final class ConnectorAndCertificatesDownloadController {

	/**
	 * SLF4J pattern whose single placeholder receives the installer's error text, or a fallback
	 * when none was given.
	 */
	private static final String INST_ERR_MSG = "Error on connector installation: {}";

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired private BranoviaProperties branoviaProperties;

	@Autowired private PolicyRuleService policyRuleService;

	@Autowired private AgentService agentService;

	@Autowired private ZipUtils zipUtils;

	@Autowired private LogService logService;

	@Autowired private ConnectorInstallStatusFileUtil connectorInstallStatusFileUtil;

	@Autowired private InstallationUtil installationUtil;


	/**
	 * Sends an installer as an attachment. A missing file yields 404, and a rejected name or any
	 * exception yields 500. The os parameter matters only for the "by-policy" name.
	 */
	@RequestMapping(value = "connector/bin/{fileName}", method = RequestMethod.GET)
	public void readConnectorBinary(HttpServletResponse response, @PathVariable String fileName,
		@RequestParam(defaultValue = "ALL_WINDOWS", required = false) String os) {

		// The name check runs before any path is built. A rejected name gets 500 with an empty
		// body.
		if (!installationUtil.inputFilenameIsSane(fileName, log)) {
	  		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
	  		return;
	  	}

		// copyFileToResponse is passed as the action, so the same lookup serves both the binary
		// and its digest.
		processConnectorInstaller(response, fileName, os, this::copyFileToResponse);
	}

	@RequestMapping(value = "connector/sha256/{fileName}", method = RequestMethod.GET)
	public void readConnectorSha256(HttpServletResponse response, @PathVariable String fileName,
		@RequestParam(defaultValue = "ALL_WINDOWS", required = false) String os) {

		if (!installationUtil.inputFilenameIsSane(fileName, log)) {
	  		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
	  		return;
	  	}

		// Same lookup as the binary endpoint, but the body is the digest string computed by
		// InstallationUtil.
		processConnectorInstaller(response, fileName, os, this::sendSha256DigestToResponse);
	}

	@RequestMapping(value = "wsus-certificate/body/{fileName}", method = RequestMethod.GET)
	public void readWsusCertificateBody(HttpServletResponse response, @PathVariable String fileName) {

		if (!installationUtil.inputFilenameIsSane(fileName, log)) {
	  		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
	  		return;
	  	}

		final String wsusCertsPath = branoviaProperties.getWsusCertificatesPath();
		// The checked name is appended to the configured directory with the platform separator. A
		// file absent there reaches copyFileToResponse's 404 branch.
		final File wsusCertificate = new File(wsusCertsPath + File.separatorChar + fileName);
		copyFileToResponse(response, wsusCertificate);
	}

	/**
	 * Existence is not checked here, so calculateSha256 decides what a missing file does, and any
	 * exception it throws becomes 500.
	 */
	@RequestMapping(value = "wsus-certificate/sha256/{fileName}", method = RequestMethod.GET)
	public void readWsusCertificateSha256(HttpServletResponse response, @PathVariable String fileName) {

		if (!installationUtil.inputFilenameIsSane(fileName, log)) {
	  		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
	  		return;
	  	}

		final String wsusCertsPath = branoviaProperties.getWsusCertificatesPath();
		final File certFile = new File(wsusCertsPath + File.separatorChar + fileName);
		sendSha256DigestToResponse(response, certFile);
	}

	/**
	 * The third-party certificate path is optional configuration. When it is unset, or points at
	 * nothing, the client gets an empty 204 rather than 404.
	 */
	@RequestMapping(value = "3p-certificate/body", method = RequestMethod.GET)
	public void readThirdPartyCertificateBody(HttpServletResponse response) {

		final String thirdPartyCertPath = branoviaProperties.getThirdPartyCertificatePath();

		if (thirdPartyCertPath == null) {
			noContent(response);

		} else {

			final File certFile = new File(thirdPartyCertPath);
			if (! certFile.exists()) {
				noContent(response);
			} else {
				copyFileToResponse(response, new File(thirdPartyCertPath));
			}
		}
	}

	/**
	 * Same 204 rules as the body endpoint, with existence checked before hashing.
	 */
	@RequestMapping(value = "3p-certificate/sha256", method = RequestMethod.GET)
	public void readThirdPartyCertificateSha256(HttpServletResponse response) {

		final String thirdPartyCertPath = branoviaProperties.getThirdPartyCertificatePath();

		if (thirdPartyCertPath == null) {
			noContent(response);

		} else {

			final File certFile = new File(thirdPartyCertPath);
			if (! certFile.exists()) {
				noContent(response);
			} else {
				sendSha256DigestToResponse(response, certFile);
			}
		}
	}

	/**
	 * Expects a multipart part named "file" holding a zip. Any failure during saving, unzipping or
	 * parsing becomes 500, and the body stays empty.
	 */
	@RequestMapping(value = "connector/logs", method = RequestMethod.POST, produces = "application/json")
	public void installationLogUpload(HttpServletRequest request,
			HttpServletResponse response, @RequestParam("file") MultipartFile file)
	{
		try {
			// The zip must be on disk before extraction, and extractZipFile deletes it afterwards
			// whether unzipping succeeds or not.
			final Path logsZipFile = saveLogsFile(file);
			final Path logFolder = extractZipFile(logsZipFile);
			final String ip = getRemoteIp(request);
			logInstallationStatus(logFolder, ip);
		} catch (Exception e) {
			log.error("Error while processing upload request for installation logs", e);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		} finally {
			// Runs on success and failure alike, so every upload triggers pruning of the logs
			// directory with the configured count and age limits.
			cleanUpLogs();
		}
	}

	/**
	 * A zero content length plus 204 tells the client there is nothing to fetch, without reporting
	 * an error.
	 */
	private void noContent(HttpServletResponse response) {
		response.setContentLength(0);
		response.setStatus(HttpStatus.NO_CONTENT.value());
	}

	/**
	 * The age limit is a float number of days, so fractional ages can be configured. Both limits
	 * are read from properties on every call.
	 */
	private void cleanUpLogs() {
		final float olderThenDays = branoviaProperties.getInstallationLogsCleanUpOldDays();
		final int numberToStay = branoviaProperties.getInstallationLogsCleanUpNumber();
		final String logPath = branoviaProperties.getInstallationLogsPath();
		installationUtil.cleanUp(logPath, numberToStay, olderThenDays, log);
	}

	/**
	 * Resolves the installer and applies action to it. A null file, which only the by-policy
	 * lookup returns, yields 404, and exceptions such as a missing agent yield 500.
	 */
	private void processConnectorInstaller(HttpServletResponse response, String fileName, String os,
		BiConsumer<HttpServletResponse, File> action) {

		final String binariesPath = branoviaProperties.getBinariesPath();

		try {
			final File connectorBinFile = getConnectorBinFile(fileName, binariesPath, os);

			if (connectorBinFile != null) {
				action.accept(response, connectorBinFile);
			} else {
				log.warn("Couldn't find {} in directory {}", fileName, binariesPath);
				response.setStatus(HttpStatus.NOT_FOUND.value());
			}
		} catch (Exception e) {
			log.error("Exception occurred", e);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	/**
	 * The digest is computed before the output stream is opened, so a hashing failure can still
	 * set 500 on an uncommitted response.
	 */
	private void sendSha256DigestToResponse(final HttpServletResponse response, final File certFile) {

		try {
			final String sha256 = installationUtil.calculateSha256(certFile);

			// The stream is closed after the digest is printed, with no trailing newline.
			try (ServletOutputStream outputStream = response.getOutputStream()) {
				outputStream.print(sha256);
				outputStream.flush();
			}
		} catch (final Exception e) {
			log.error("Could not calculate SHA-256 digest", e);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	/**
	 * Headers are set after getOutputStream but before any bytes are written, so they still reach
	 * the client. For by-policy downloads the attachment filename is the matched installer's name,
	 * not "by-policy".
	 */
	private void copyFileToResponse(HttpServletResponse response, File file) {

		if (file.isFile()) {
			try (ServletOutputStream outputStream = response.getOutputStream()) {
				response.setContentType("application/x-download");
				response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
				FileUtils.copyFile(file, outputStream);
				outputStream.flush();

			} catch (IOException e) {
				log.error("Could not copy file to HTTP response", e);
				response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			}
		} else {
			log.warn("Couldn't find {} in directory {}", file.getName(), file.getParentFile().getAbsolutePath());
			response.setStatus(HttpStatus.NOT_FOUND.value());
		}
	}

	private File getConnectorBinFile(String fileName,  String binariesPath, String os) throws IOException {
		final File connectorBinFile;

		// "by-policy" is a reserved name. Any other name is taken as a file directly inside the
		// binaries directory.
		if (fileName.equals("by-policy")) {
			connectorBinFile = getFileByPolicy(binariesPath, os);
		} else {
			connectorBinFile = new File(binariesPath + File.separatorChar + fileName);
		}

		return connectorBinFile;
	}

	private File getFileByPolicy(String binariesPath, String os) throws IOException {
		// The highest-priority policy rule picks the agent, and with no rule the latest known
		// agent is used. Having no agent at all throws, which the caller turns into 500.
		final PolicyRule rule = policyRuleService.readBranoviaTopPriority();
		final Agent branoviaAgent
			= rule == null ? agentService.readLatestBranovia() : rule.getAgentPackage().getAgent();

		if (branoviaAgent == null) {
			throw new IllegalStateException("Cannot find branovia agent");
		}

		String osString = resolveOsString(os);

		Optional<String> branoviaInstaller;
		// The full path string must contain the OS token, the agent name and the agent version.
		// For example, os "ALL_WINDOWS" with version 2.1 needs a path containing both "win" and
		// "2.1". When several files match, the first listed is returned, and Files.list defines no
		// order.
		try (Stream<Path> files = Files.list(Paths.get(binariesPath))) {
			branoviaInstaller = files.map(Path::toString)
				.filter(n -> n.contains(osString))
				.filter(n -> n.contains(branoviaAgent.getName())).filter(n -> n.contains(branoviaAgent.getVersion()))
				.findFirst();
		}

		// null means no installer matched, which processConnectorInstaller reports as 404.
		return branoviaInstaller.map(File::new).orElse(null);
	}

	/**
	 * Maps os to the token used in installer file names, using case-insensitive substring tests in
	 * this order. The default "ALL_WINDOWS" lowercases to "all_windows" and so gives "win".
	 * Unmatched values give "unknown", which is then used to filter file names.
	 */
	private String resolveOsString(String os) {
		os = os.toLowerCase();
		if (os.contains( "win")) {
			return "win";
		}
		if (os.contains("linux")) {
			return "linux";
		}
		if (os.contains("solaris_11")) {
			return "solaris11";
		}
		if (os.contains("solaris_10")) {
			return "solaris10";
		}

		return "unknown";
	}

	/**
	 * An empty upload throws IllegalArgumentException, which the upload endpoint turns into 500.
	 * Otherwise the content is copied into a new file in the logs directory.
	 */
	public Path saveLogsFile(MultipartFile file) throws IOException {
		if (file.isEmpty()) {
			throw new IllegalArgumentException("File is empty: " + file.getOriginalFilename());
		}

		final String fileName = file.getOriginalFilename();
		final Path filePath = createTempFile(fileName);
		return copyFileContent(file, filePath);
	}

	private Path createTempFile(String fileName) throws IOException {
		final Path logsPath = Paths.get(branoviaProperties.getInstallationLogsPath());
		if (!Files.exists(logsPath)) {
			Files.createDirectories(logsPath);
		}
		// createTempFile inserts a unique part between prefix and suffix, so uploads with the same
		// client name get distinct files. The client name stays at the end, keeping the extension
		// that extractZipFile strips.
		return Files.createTempFile(logsPath, "logs_", "_" + fileName);
	}

	/**
	 * Both streams are closed when copying ends, including on failure.
	 */
	private Path copyFileContent(final MultipartFile file, final Path filePath) throws IOException {
		try (var inputStream = file.getInputStream();
			 var outputStream = new FileOutputStream(filePath.toString());
		) {
			IOUtils.copy(inputStream, outputStream);
		}
		return filePath;
	}

	/**
	 * Reads an install_state*.log from the extracted folder and writes one audit entry. An errCode
	 * of 0 with a channel directory counts as success. An errCode of 0 without one is treated as a
	 * corrupted state file and logged as a failure. Any other errCode is a failure described by
	 * the localized text for msgid. If no log is found, only an application error is written.
	 */
	private void logInstallationStatus(final Path logFolder, final String ip) throws IOException {

		Path installLog = getInstallLog(logFolder);

		if (null == installLog) {
			log.error("Cannot find installation log file");
			return;
		}

		var statusData = connectorInstallStatusFileUtil.parse(installLog.toFile());

		if (0L == statusData.errCode) {
			if (StringUtils.isEmpty(statusData.channelDir)) {
				log.warn("deploy state file corrupted, channel dir does not exist ");
				// Fallback text used when the state file has no non-blank errMsg.
				String errMsg = "no error message returned";
				if (StringUtils.isNotBlank(statusData.errMsg)) {
					errMsg = statusData.errMsg;
				}
				log.error(INST_ERR_MSG, errMsg);
				String msg = "IP: " + ip + "; ERROR: " + errMsg;
				logService.logBySystemUser(LogLevel.ERROR,
						Messages.message("ep.remote.connector-install.fail"),
						msg);
			} else {
				log.info("Connector deployed, channel: {}", statusData.channelDir);
				logService.logBySystemUser(LogLevel.AUDIT,
						Messages.message("ep.remote.connector-install.success"),
						"IP: " + ip);
			}
			// success case
		} else {
			// error case
			var errMsg = new LocalizedMessageData(statusData.msgid, null);
			// The client IP is prefixed so the audit entry shows which host failed.
			var msg = "IP: " + ip + "; ERROR: " + errMsg.getMessage();
			log.error("Connector deployment error: {}", msg);
			logService.logBySystemUser(LogLevel.ERROR, Messages.message("ep.remote.connector-install.fail"), msg);
		}
	}

	/**
	 * findAny means that when several files match, which one is read is not defined.
	 */
	private Path getInstallLog(final Path logFolder) throws IOException {
		try (Stream<Path> files = Files.list(logFolder)) {
			return files
					.filter(path -> {
						String name = path.getFileName().toString();
						return name.startsWith("install_state") && name.endsWith(".log");
					})
					.findAny()
					.orElse(null);
		}
	}

	/**
	 * The folder takes the zip's name minus its last extension and sits beside it, so
	 * logs_123_x.zip unpacks into logs_123_x. createDirectory fails if that folder already exists.
	 */
	private Path extractZipFile(Path logsZipFile) throws IOException {
		try {
			String fileName = logsZipFile.getFileName().toString();
			int extPosition = fileName.lastIndexOf(".");
			Path logsDir = Files.createDirectory(
					Paths.get(logsZipFile.getParent().toString(), fileName.substring(0, extPosition)));
			zipUtils.unzip(logsZipFile.toFile(), logsDir.toFile(), null);
			return logsDir;
		} finally {
			// Deleting in finally leaves only the extracted folder, even when unzipping throws.
			Files.delete(logsZipFile);
		}
	}

	private String getRemoteIp(HttpServletRequest request) {

		String ip = request.getHeader("X-Forwarded-For");
		if (ip != null) {
			return ip.split(",")[0];
		}

		ip = request.getRemoteAddr();

		if (null == ip) {
			return "<unknown ip>";
		}

		return ip;
	}

}
