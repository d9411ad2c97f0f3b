package com.branovia.utils.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DnsResolverUtil {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Resolves an IP for a hostname
	 * 
	 * @param destination
	 * @return IP address of a host, or null if it can't be resolved
	 */
	public String resolveIp(String destination) {
		try {
			InetAddress address = InetAddress.getByName(destination);
			return address.getHostAddress();
		} catch (UnknownHostException e) {
			logger.warn("Couldn't resolve " + destination);
			return null;
		}
	}

	/**
	 * Names that cannot be resolved are logged and skipped, so the result may be empty. Addresses
	 * shared between hosts appear once, and no order is kept.
	 */
	public Set<String> resolveAllIps(String... destination) {
		Set<String> ips = new HashSet<>();
		for (String dest : destination) {
			try {
				InetAddress[] address = InetAddress.getAllByName(dest);
				for (InetAddress add : address) {
					ips.add(add.getHostAddress());
				}
			} catch (UnknownHostException e) {
				logger.warn("Couldn't resolve " + dest);
			}
		}
		return ips;
	}
}
