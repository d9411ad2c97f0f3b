package com.branovia.es.vlink;

import com.branovia.TempDirFileOps;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * Temp dir operations of a Windows server over CIFS (jcifs). CIFS runs no programs, so
 * runInTempDir fails with the file operations' UnsupportedOperationException.
 */
public class NetworkBasedTempDirFileOps extends WrappingTempDirFileOps implements TempDirFileOps {

	private static final ExceptionTranslator EXCEPTION_TRANSLATOR = CifsExceptionTranslator::translateExceptionNoThrow;

	private final String installLogName;

	public NetworkBasedTempDirFileOps(String host, NtlmPasswordAuthentication auth, String installLogName) {
		super(new NetworkRemoteFileOps(host, auth), EXCEPTION_TRANSLATOR);
		this.installLogName = installLogName;
	}

	public String getInstallLogName() {
		return installLogName;
	}

	@Override
	public void closeIfNotReusing() {
		close();
	}
}
