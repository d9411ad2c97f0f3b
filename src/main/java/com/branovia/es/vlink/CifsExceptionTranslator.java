/*
 * Exceptions are mapped from the most specific case to the most general. Command exceptions pass
 * through. Authentication failures and credential statuses become bad-credential exceptions, and
 * missing-object statuses become not-found. Timeouts and unknown hosts are judged from the SMB
 * root cause. Any remaining I/O or other failure becomes a recoverable communication exception.
 */
package com.branovia.es.vlink;

import com.branovia.es.connector.channel.RemoteResourceNotFoundException;
import com.branovia.es.exceptions.CifsTransportResponseWaitTimeout;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.ConnectTimeoutCommunicationException;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.exceptions.RecoverableCommunicationException;
import com.branovia.utils.LocalizedMessageData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jcifs.smb.NtStatus;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.util.transport.TransportException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates the failures of CIFS (jcifs) file access into command exceptions.
 */
public class CifsExceptionTranslator {

	private static final Logger logger = LoggerFactory.getLogger(CifsExceptionTranslator.class);

	private static final String GENERAL_FAILURE = "CIFS operation failed";

	private CifsExceptionTranslator() {
	}

	/**
	 * Always throws the translated exception; the return type lets callers write
	 * {@code throw CifsExceptionTranslator.translateException(e)}.
	 */
	public static CommandExecutionException translateException(Exception e) {
		throw translateExceptionNoThrow(e);
	}

	public static CommandExecutionException translateExceptionNoThrow(Exception e) {
		// The exception is returned as is, without logging, so an exception that was already
		// translated is neither logged again nor wrapped twice.
		if (e instanceof CommandExecutionException) {
			return (CommandExecutionException) e;
		}
		logger.error("Got CIFS exception: " + e.getMessage(), e);
		// SmbAuthException is a subclass of SmbException, so it must be tested before the status
		// switch below.
		if (e instanceof SmbAuthException) {
			return new DriverBadCredentialsException(e.getMessage(), e);
		}
		if (e instanceof SmbException) {
			SmbException smbException = (SmbException) e;
			// Statuses not listed fall out of the switch to the root-cause checks.
			switch (smbException.getNtStatus()) {
				case NtStatus.NT_STATUS_LOGON_FAILURE:
				case NtStatus.NT_STATUS_PASSWORD_EXPIRED:
				case NtStatus.NT_STATUS_ACCESS_DENIED:
				case NtStatus.NT_STATUS_NETWORK_ACCESS_DENIED:
					return new DriverBadCredentialsException(e.getMessage(), e);
				case NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND:
				case NtStatus.NT_STATUS_OBJECT_PATH_NOT_FOUND:
				case NtStatus.NT_STATUS_NOT_FOUND:
					return new RemoteResourceNotFoundException(new LocalizedMessageData("smb_remote_resource_not_found", "Can't locate remote resource"), e);
				default:
					break;
			}
			Throwable root = smbException.getRootCause();
			// This narrower check must precede the general TransportException test below;
			// otherwise a response-wait timeout would become a connect timeout. String.valueOf
			// keeps a null message from throwing.
			if (root instanceof TransportException && String.valueOf(root.getMessage()).contains("timedout waiting for response")) {
				return new CifsTransportResponseWaitTimeout(e);
			}
			if (root instanceof SocketTimeoutException || root instanceof TransportException) {
				return new ConnectTimeoutCommunicationException(e);
			}
			if (root instanceof UnknownHostException) {
				return new RecoverableCommunicationException(e, "", "Unknown host: %s", root.getMessage());
			}
		}
		// This catches a socket timeout that is not wrapped in an SmbException.
		if (e instanceof SocketTimeoutException) {
			return new ConnectTimeoutCommunicationException(e);
		}
		// In jcifs, SmbException is an IOException, so an SMB failure whose status and root cause
		// matched nothing above also ends here.
		if (e instanceof IOException) {
			return new RecoverableCommunicationException(e, "", "CIFS I/O operation failed");
		}
		return new RecoverableCommunicationException(e, "", GENERAL_FAILURE);
	}
}
