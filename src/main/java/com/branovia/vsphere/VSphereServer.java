package com.branovia.vsphere;

import java.io.Serializable;

/**
 * Where and as whom to log in to a vSphere (vCenter or ESX) server. A null port means the
 * default HTTPS port.
 */
public final class VSphereServer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String hostName;
	private final Integer port;
	private final String userName;
	private final String password;

	private VSphereServer(String hostName, Integer port, String userName, String password) {
		this.hostName = hostName;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	public static VSphereServer create(String hostName, Integer port, String userName, String password) {
		return new VSphereServer(hostName, port, userName, password);
	}

	public String getHostName() {
		return hostName;
	}

	public Integer getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return port == null ? userName + "@" + hostName : userName + "@" + hostName + ":" + port;
	}
}
