package com.branovia.utils.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network facts about this server.
 */
public final class NetUtils {

	private NetUtils() {
	}

	/**
	 * The first IPv4 address of an active, non-loopback interface of this machine, as endpoints
	 * reach the server; null when the machine has none.
	 */
	public static InetAddress getLocalInetAddress() throws SocketException {
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!networkInterface.isUp() || networkInterface.isLoopback()) {
				continue;
			}
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()
						&& !address.isLinkLocalAddress()) {
					return address;
				}
			}
		}
		return null;
	}
}
