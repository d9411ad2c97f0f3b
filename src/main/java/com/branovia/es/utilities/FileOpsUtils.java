package com.branovia.es.utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Helpers for reaching an endpoint over one of its addresses.
 */
public final class FileOpsUtils {

	private static final FileOpsUtils INSTANCE = new FileOpsUtils();

	private FileOpsUtils() {
	}

	public static FileOpsUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * The usable addresses of the list, in the order to try them: IPv4 addresses first, then IPv6,
	 * each keeping the given order; blank and malformed entries are left out.
	 */
	public List<String> sortIpsByPriority(List<String> ips) {
		List<String> v4 = new ArrayList<>();
		List<String> v6 = new ArrayList<>();
		if (ips != null) {
			InetAddressValidator validator = InetAddressValidator.getInstance();
			for (String ip : ips) {
				String candidate = ip == null ? "" : ip.trim();
				if (validator.isValidInet4Address(candidate)) {
					v4.add(candidate);
				} else if (validator.isValidInet6Address(candidate)) {
					v6.add(candidate);
				}
			}
		}
		v4.addAll(v6);
		return v4;
	}
}
