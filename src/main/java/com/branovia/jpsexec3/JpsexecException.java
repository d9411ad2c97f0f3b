package com.branovia.jpsexec3;

/**
 * A remote run of PsexecService failed. Stand-in for the jpsexec3 library, which no registry serves.
 */
public class JpsexecException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public JpsexecException(String message) {
		super(message);
	}

	public JpsexecException(String message, Throwable cause) {
		super(message, cause);
	}
}
