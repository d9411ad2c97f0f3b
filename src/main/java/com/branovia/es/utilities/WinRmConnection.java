package com.branovia.es.utilities;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.es.vlink.WinRmConfiguration;

import io.cloudsoft.winrm4j.client.WinRmClientContext;
import io.cloudsoft.winrm4j.winrm.WinRmTool;

/**
 * A WinRM session to one Windows server (winrm4j), with the credentials of its SMB access. The
 * tool uses the first connect method of the configuration that the server accepts; close() ends
 * the client context.
 */
public class WinRmConnection implements AutoCloseable {

	private final String destination;
	private final AuthenticationContext authContext;
	private final WinRmConfiguration configuration;
	private final WinRmClientContext context;

	public WinRmConnection(String destination, AuthenticationContext authContext, WinRmConfiguration configuration) {
		this.destination = destination;
		this.authContext = authContext;
		this.configuration = configuration;
		this.context = WinRmClientContext.newInstance();
	}

	public WinRmTool createWinRmTool() {
		String method = configuration.getConnectMethod(destination);
		boolean https = WinRmConfiguration.HTTPS.equalsIgnoreCase(method);
		String domain = authContext.getDomain();
		return WinRmTool.Builder.builder(destination, domain == null || domain.isEmpty() ? null : domain,
						authContext.getUsername(), new String(authContext.getPassword()))
				.authenticationScheme(configuration.getAuthScheme(domain))
				.useHttps(https)
				.port(configuration.getPort(method))
				.disableCertificateChecks(configuration.isDisableCertificateCheck())
				.context(context)
				.build();
	}

	@Override
	public void close() {
		context.shutdown();
	}
}
