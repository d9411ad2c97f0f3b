/*
 * Builds random strings of a requested length from a fixed set of 35 digits and lowercase letters,
 * using one SecureRandom per instance.
 */
package com.branovia.vmanage.server.utils;

import java.security.SecureRandom;

public class SecureRandomStringProvider {

	private static char[] allowedChars = "0123456789abcdefghjiklmnpqrstuvwxyz".toCharArray();
	private SecureRandom random = new SecureRandom();


	public SecureRandomStringProvider() {
	}

	public SecureRandomStringProvider(long seed) {
		this();
		// SecureRandom.setSeed supplements the existing seed rather than replacing it, so equal
		// seeds need not produce equal strings.
		random.setSeed(seed);
	}

	public String nextString(int length) {
		char[] buffer = new char[length];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = allowedChars[random.nextInt(allowedChars.length)];
		}
		return new String(buffer);
	}
}
