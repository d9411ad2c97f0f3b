/*
 * Converts JSch, SFTP and I/O exceptions into the program's own exception types by looking at the
 * message text and the cause. Every public entry point funnels into translateAnyException, or
 * builds its own exception, and every path ends in a throw. The RuntimeException return type only
 * lets callers write "throw translateException(e)" so the compiler sees the branch end. The checks
 * run in a fixed order: credential or sudo failures first, then connect timeouts, then read
 * timeouts, and everything else becomes a recoverable communication error.
 */
package com.branovia.es.ssh;

import com.branovia.es.exceptions.ConnectTimeoutCommunicationException;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.es.exceptions.SshTransportResponseWaitTimeout;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class SshExceptionTranslatorForJsch {
	public static RuntimeException translateException(JSchException e) throws RecoverableCommunicationException {
		return translateAnyException(e);
	}
	public static RuntimeException translateException(SftpException e) throws RecoverableCommunicationException {
		return translateAnyException(e);
	}


	public static RuntimeException translateException(IOException e) throws RecoverableCommunicationException {
		return translateAnyException(e);
	}

	/**
	 * Used for upload failures: appends storage guidance to the SFTP message and throws with an
	 * empty message id.
	 */
	public static RuntimeException translateSftpExceptionDuringPut(SftpException e) throws RecoverableCommunicationException {
		String message = e.getMessage();
		message = message + "\nFailed to copy vlink installation file using SSH. \n Please make sure you have enough storage on the target machine";
		String messageId = "";
		throw new RecoverableCommunicationException(e, messageId, message);
	}

	private static RuntimeException translateAnyException(Exception e) throws RecoverableCommunicationException {
		// classify by the JSch message text
		String msgLowerCase = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
		// Matching uses the lowercased copy, so "Auth fail" qualifies. The rewrite below runs on
		// the original text and is case-sensitive: "Auth fail" becomes "Authentication fail",
		// while a message starting with "sudo" passes through unchanged.
		if ((msgLowerCase.startsWith("auth ")) || (msgLowerCase.startsWith("sudo"))) {
			String errorMessage = e.getMessage();
			String authenticationErrorMessage = errorMessage.replaceFirst("\\bAuth\\b", "Authentication");
			throw new DriverBadCredentialsException(authenticationErrorMessage);
		} else if (msgLowerCase.startsWith("timeout: socket is not established")) {
			throw new ConnectTimeoutCommunicationException(e);
		} else if ((e.getCause() != null) && (e.getCause() instanceof SocketTimeoutException)) {
			throw new SshTransportResponseWaitTimeout(e);
		} else {
			String message = e.getMessage();
			String messageId = "";
			// Only this case gets a non-empty message id; other messages keep the id empty.
			if(message != null && message.contains("No route to host")){
				messageId = "no_route_host";
				message = "Connection to host failed." +
						"No route to host";
			}
			// The exact, case-sensitive text "Failure" is replaced by a retry hint.
			if("Failure".equals(message)){
				message = "Failed to communicate with Endpoint. Please try again later";
			}
			throw new RecoverableCommunicationException(e, messageId, message);
		}
	}
}
