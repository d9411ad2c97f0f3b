/*
 * Helpers that trim and compare host names by splitting them on dots into labels.
 */
package com.branovia.utils;

public class HostnameUtil {

	public static String getHostNamePrefix(String hostName) {
		if (hostName == null) {
			return null;
		}
		// Keeps the part before the first dot, e.g. "web1.corp.local" gives "web1"; a name with no
		// dot comes back whole.
		int indexOf = hostName.indexOf(".");
		return indexOf >= 0 ? hostName.substring(0, indexOf) : hostName;
	}
	
	public static boolean matchHostName(String hostName, String candidateHostName) {
		if (org.apache.commons.lang3.StringUtils.isEmpty(hostName) || org.apache.commons.lang3.StringUtils.isEmpty(candidateHostName)) {
			return false;
		}
		
		String[] hostNameArr1 = hostName.toLowerCase().split("\\.");
		String[] hostNameArr2 = candidateHostName.toLowerCase().split("\\.");
		// Labels are compared only up to the shorter name's length, so "a.b" matches "A.b.c" but
		// not "a.c".
		int smallerLen = Math.min(hostNameArr1.length, hostNameArr2.length);
		for (int i=0; i < smallerLen; i++) {
			if (!(hostNameArr1[i].equals(hostNameArr2[i]))) {
				return false;
			}
		}
		
		return true;
	}
}
