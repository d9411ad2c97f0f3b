package com.branovia.jpsexec3;

/**
 * The remote host could not be reached. Stand-in for the jpsexec3 library, which no registry serves.
 */
public class JpsexecIOException extends JpsexecException {
	private static final long serialVersionUID = 1L;

	public JpsexecIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
