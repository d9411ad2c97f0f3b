/*
 * Checks that one translator maps two kinds of low-level failure onto the application's exception
 * types: errors from the psexec library, and SMB API errors that carry an NT status. Each case
 * builds the exception directly, passes it to translateExceptionNoThrow and asserts only the class
 * of the returned exception, so messages and causes are not checked.
 */
package com.branovia.es.vlink;

import static org.assertj.core.api.Assertions.assertThat;

import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMB2MessageCommandCode;
import com.hierynomus.smbj.common.SMBApiException;
import com.branovia.es.exceptions.ConnectTimeoutCommunicationException;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.exceptions.SmbConnectionStateException;
import com.branovia.es.exceptions.Smb2RemoteServiceException;
import com.branovia.jpsexec3.JpsexecAuthenticationException;
import com.branovia.jpsexec3.JpsexecException;
import com.branovia.jpsexec3.JpsexecIOException;

import org.junit.jupiter.api.Test;

/**
 * SMB2 deployments report psexec failures and SMB statuses through one translator.
 */
class Smb2ExceptionTranslatorTest {

	private final ExceptionTranslator translator = new Smb2ExceptionTranslator();

	@Test
	void psexecFailuresBecomeCredentialTimeoutOrServiceErrors() {
		// The causes are null, so only the exception type decides here: authentication maps to bad
		// credentials, I/O to a connect timeout, and the plain library exception to the generic
		// remote service error.
		assertThat(translator.translateExceptionNoThrow(new JpsexecAuthenticationException("denied", null)))
				.isInstanceOf(DriverBadCredentialsException.class);
		assertThat(translator.translateExceptionNoThrow(new JpsexecIOException("unreachable", null)))
				.isInstanceOf(ConnectTimeoutCommunicationException.class);
		assertThat(translator.translateExceptionNoThrow(new JpsexecException("exit code 1")))
				.isInstanceOf(Smb2RemoteServiceException.class);
	}

	@Test
	void smbStatusesGoToTheSmbMapping() {
		// The status is passed twice, as the enum and as its raw value, along with the command it
		// arose in. A logon failure during session setup must read as bad credentials, and a reset
		// during a read as a broken connection state.
		SMBApiException logon = new SMBApiException(NtStatus.STATUS_LOGON_FAILURE, NtStatus.STATUS_LOGON_FAILURE.getValue(),
				SMB2MessageCommandCode.SMB2_SESSION_SETUP, "logon");
		SMBApiException reset = new SMBApiException(NtStatus.STATUS_CONNECTION_RESET, NtStatus.STATUS_CONNECTION_RESET.getValue(),
				SMB2MessageCommandCode.SMB2_READ, "reset");
		assertThat(translator.translateExceptionNoThrow(logon)).isInstanceOf(DriverBadCredentialsException.class);
		assertThat(translator.translateExceptionNoThrow(reset)).isInstanceOf(SmbConnectionStateException.class);
	}
}
