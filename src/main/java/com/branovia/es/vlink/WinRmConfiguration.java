package com.branovia.es.vlink;

import com.branovia.es.config.SystemConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * How WinRM is reached on a Windows server: ports, the methods tried in order (https, http), the
 * authentication scheme of local and of domain users, and whether the server's certificate is
 * checked. Values come from the system configuration ("system.winrm.*").
 */
public class WinRmConfiguration {

	public static final String HTTPS = "https";
	public static final String HTTP = "http";
	public static final String NTLM = "NTLM";
	private static final int CONNECT_TIMEOUT_MILLIS = 5000;

	private final int httpPort;
	private final int httpsPort;
	private final String[] connectMethods;
	private final String localUserAuthScheme;
	private final String domainUserAuthScheme;
	private final boolean disableCertificateCheck;

	public WinRmConfiguration(int httpPort, int httpsPort, String[] connectMethods, String localUserAuthScheme,
			String domainUserAuthScheme, boolean disableCertificateCheck) {
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.connectMethods = connectMethods;
		this.localUserAuthScheme = localUserAuthScheme;
		this.domainUserAuthScheme = domainUserAuthScheme;
		this.disableCertificateCheck = disableCertificateCheck;
	}

	public static WinRmConfiguration fromConf() {
		SystemConfig conf = SystemConfig.getInstance();
		return new WinRmConfiguration(conf.getWinRmHttpPort(5985), conf.getWinRmHttpsPort(5986),
				conf.getWinRmConnectMethodsHttps(new String[] { HTTPS, HTTP }),
				conf.getWinRmLocalUserAuthScheme(NTLM), conf.getWinRmDomainUserAuthScheme(NTLM),
				conf.getWinRmDisableCertificateCheck(true));
	}

	public int getPort(String connectMethod) {
		return HTTPS.equalsIgnoreCase(connectMethod) ? httpsPort : httpPort;
	}

	public String[] getConnectMethods() {
		return connectMethods;
	}

	/**
	 * The first connect method, in the configured order, whose port on the host accepts a
	 * connection; the first method when none does.
	 */
	public String getConnectMethod(String host) {
		for (String method : connectMethods) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(host, getPort(method)), CONNECT_TIMEOUT_MILLIS);
				return method;
			} catch (IOException e) {
				// not open: the next method is tried
			}
		}
		return connectMethods.length > 0 ? connectMethods[0] : HTTP;
	}

	/**
	 * A user with a domain takes the domain users' scheme, any other the local users' one.
	 */
	public String getAuthScheme(String domain) {
		return domain == null || domain.isEmpty() ? localUserAuthScheme : domainUserAuthScheme;
	}

	public boolean isDisableCertificateCheck() {
		return disableCertificateCheck;
	}
}
