package com.branovia.jpsexec3;

/**
 * The remote host refused the credentials. Stand-in for the jpsexec3 library, which no registry serves.
 */
public class JpsexecAuthenticationException extends JpsexecException {
	private static final long serialVersionUID = 1L;

	public JpsexecAuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
