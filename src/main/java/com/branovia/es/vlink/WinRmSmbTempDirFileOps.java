/*
 * Deploys and runs a file on a Windows server in two steps. The file is copied into the server's
 * temp dir through the inherited SMB file operations, then started with cmd over a WinRM
 * connection opened for that one run. The host and authentication context given to the constructor
 * serve both steps. Failures in the WinRM step come out as the exceptions that the SMB exception
 * translator returns.
 */
package com.branovia.es.vlink;

import com.hierynomus.smbj.auth.AuthenticationContext;
import com.branovia.TempDirFileOps;
import com.branovia.es.utilities.WinRmConnection;

import io.cloudsoft.winrm4j.winrm.WinRmToolResponse;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Copies files over SMB and runs them through WinRM.
 */
public class WinRmSmbTempDirFileOps extends SmbjBasedTempDirFileOps implements TempDirFileOps {

	private static final ExceptionTranslator EXCEPTION_TRANSLATOR = new SmbExceptionTranslator();
	private final WinRmConfiguration winRmConfiguration;

	public WinRmSmbTempDirFileOps(String host, AuthenticationContext auth, WinRmConfiguration winRmConfiguration, String installLogName) {
		super(host, auth, EXCEPTION_TRANSLATOR);
		this.winRmConfiguration = winRmConfiguration;
		// The install log name is kept in the inherited logFileName field.
		this.logFileName = installLogName;
	}

	/**
	 * Runs "cmd /c <temp dir>\<name> <args>" and returns its exit code; WinRM always waits for the
	 * command to end.
	 */
	@Override
	public long runInTempDir(File localFile, String fileNameInRemote, String[] cmdAndArgs, boolean waitForIt) throws IOException {
		String remoteFile = copyFileToRemoteTempDir(fileNameInRemote, localFile);
		// The remote path is quoted so that a temp dir containing spaces stays one token, and the
		// arguments are appended, joined by single spaces.
		String command = "cmd /c \"" + remoteFile + "\" " + StringUtils.join(cmdAndArgs, " ");
		// Try-with-resources closes the connection after every run, including a failed one.
		try (WinRmConnection connection = new WinRmConnection(getHost(), getAuthContext(), winRmConfiguration)) {
			WinRmToolResponse response = connection.createWinRmTool().executeCommand(command);
			return response.getStatusCode();
		} catch (RuntimeException e) {
			// The copy at the top is outside this try, so only WinRM runtime failures are
			// translated here.
			throw getExceptionTranslator().translateExceptionNoThrow(e);
		}
	}
}
