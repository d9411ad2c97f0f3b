/*
 * Runs a PsexecRequest's command line on its host through WinRM and maps each failure onto the
 * Jpsexec exception types. Each run reads the WinRM settings afresh and probes which connect
 * method answers on the host. It then builds a single-use client context and tool that start in
 * remoteTempDirectory, and shuts the context down whether or not the command ran.
 */
package com.branovia.jpsexec3;

import com.branovia.es.vlink.WinRmConfiguration;

import io.cloudsoft.winrm4j.client.WinRmClientContext;
import io.cloudsoft.winrm4j.winrm.WinRmTool;
import io.cloudsoft.winrm4j.winrm.WinRmToolResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the jpsexec3 library's PsexecService, which no registry serves: it runs the
 * request's command line on the host and waits for its end, through WinRM (winrm4j, with the
 * "system.winrm.*" settings) instead of a service installed over SMB. A non-zero exit code fails
 * the run.
 */
@Service
public class PsexecService {

	private static final Logger logger = LoggerFactory.getLogger(PsexecService.class);

	/**
	 * This is the working directory of every run; a change made through the setter applies to
	 * later calls of run.
	 */
	private String remoteTempDirectory = "C:\\Windows\\Temp";
	private String remotePsexecLogPath;

	public String getRemoteTempDirectory() {
		return remoteTempDirectory;
	}

	public void setRemoteTempDirectory(String remoteTempDirectory) {
		this.remoteTempDirectory = remoteTempDirectory;
	}

	public String getRemotePsexecLogPath() {
		return remotePsexecLogPath;
	}

	public void setRemotePsexecLogPath(String remotePsexecLogPath) {
		this.remotePsexecLogPath = remotePsexecLogPath;
	}

	public void run(PsexecRequest request) throws JpsexecException {
		WinRmConfiguration conf = WinRmConfiguration.fromConf();
		// The probe opens one socket per configured method and may wait up to 5 seconds on each
		// closed port before it picks a method.
		String method = conf.getConnectMethod(request.getHost());
		// No quoting is added, so an element that contains spaces reaches the remote shell as
		// several words.
		String command = String.join(" ", request.getCommandLine());
		WinRmClientContext context = WinRmClientContext.newInstance();
		WinRmToolResponse response;
		try {
			// An empty domain is passed as null, and getAuthScheme picks the local users' scheme
			// for both null and empty.
			WinRmTool tool = WinRmTool.Builder.builder(request.getHost(), emptyToNull(request.getDomain()), request.getUser(), request.getPassword())
					.authenticationScheme(conf.getAuthScheme(request.getDomain()))
					.useHttps(WinRmConfiguration.HTTPS.equalsIgnoreCase(method))
					.port(conf.getPort(method))
					.disableCertificateChecks(conf.isDisableCertificateCheck())
					.workingDirectory(remoteTempDirectory)
					.context(context)
					.build();
			response = tool.executeCommand(command);
		} catch (RuntimeException e) {
			// String.valueOf turns a null message into "null", which never matches. The 401 check
			// runs first, so an authentication failure wins over an IOException cause.
			if (String.valueOf(e.getMessage()).contains("401")) {
				throw new JpsexecAuthenticationException("Authentication failed on " + request.getHost(), e);
			}
			if (e.getCause() instanceof IOException) {
				throw new JpsexecIOException("Could not reach " + request.getHost(), e);
			}
			throw new JpsexecException("Remote run failed on " + request.getHost(), e);
		} finally {
			// Runs after a success and after every failure.
			context.shutdown();
		}
		logger.debug("Remote run on {} ended with {}", request.getHost(), response.getStatusCode());
		if (response.getStatusCode() != 0) {
			// The exit code is checked only after a completed call; the message carries the code
			// and the command's standard error.
			throw new JpsexecException("Remote command ended with exit code " + response.getStatusCode() + ": " + response.getStdErr());
		}
	}

	private static String emptyToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}
}
