/*
 * Six operating system families, UNKNOWN among them.
 */
package com.branovia.model.shared;

public enum OsFamily {
	UNKNOWN, WINDOWS, LINUX, SOLARIS, AIX, MAC;
}
