/*
 * Returns the lowercase hex SHA-1 of the key's UTF-16 chars; a null key stays null.
 */
package com.branovia.vmanage.server.utils;

import com.google.common.hash.Hashing;

public class ModelHelper {

	private ModelHelper() {
	}

	public static String getSshKeySnapshot(String key) {
		return key != null
			? Hashing.sha1().hashUnencodedChars(key).toString()
			: null;
	}
}
