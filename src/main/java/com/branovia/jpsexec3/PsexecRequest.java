package com.branovia.jpsexec3;

/**
 * One command line to run on a Windows host as the given user. Stand-in for the jpsexec3 library,
 * which no registry serves.
 */
public class PsexecRequest {
	private final String host;
	private final String user;
	private final String domain;
	private final String password;
	private final String[] commandLine;

	public PsexecRequest(String host, String user, String domain, String password, String[] commandLine) {
		this.host = host;
		this.user = user;
		this.domain = domain;
		this.password = password;
		this.commandLine = commandLine;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getDomain() {
		return domain;
	}

	public String getPassword() {
		return password;
	}

	public String[] getCommandLine() {
		return commandLine;
	}
}
