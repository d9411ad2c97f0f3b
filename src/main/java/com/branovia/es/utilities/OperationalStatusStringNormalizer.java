package com.branovia.es.utilities;

/**
 * Brings an agent's operational status message to a form in which only real changes differ: no
 * surrounding blanks, runs of white space as one space, null as empty.
 */
public final class OperationalStatusStringNormalizer {

	private OperationalStatusStringNormalizer() {
	}

	public static String normalize(String message) {
		if (message == null) {
			return "";
		}
		return message.trim().replaceAll("\\s+", " ");
	}
}
