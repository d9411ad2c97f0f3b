/*
 * Holds a fixed eight-asterisk mask for displaying password values.
 */
package com.branovia.rest;

public final class StringConstants {

	public static final String PASSWORD_MASK = "********";

	private StringConstants() {
	}

}
