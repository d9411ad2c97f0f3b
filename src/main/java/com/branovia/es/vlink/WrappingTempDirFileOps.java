/*
 * Adapts a RemoteFileOps to the TempDirFileOps contract, so that callers name files by their bare
 * name in the temp dir. Each operation builds the full path with remoteFilePath, makes the
 * matching RemoteFileOps call, and throws whatever exception the translator returns. runInTempDir
 * copies first and then runs the copy; cleanRunInTempDir checks first and then deletes.
 * closeIfNotReusing does nothing, so only close releases the wrapped operations.
 */
package com.branovia.es.vlink;

import com.branovia.RemoteFileOps;
import com.branovia.TempDirFileOps;
import com.branovia.es.config.SystemConfig;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Temp dir operations of a Windows server on top of its remote file operations: names are
 * resolved against the Windows temp dir ("system.win.temp-dir", C:\Windows\Temp by default), and
 * every failure goes through the given translator.
 */
public class WrappingTempDirFileOps implements TempDirFileOps {

	private static final Logger logger = LoggerFactory.getLogger(WrappingTempDirFileOps.class);
	static final String DEFAULT_WINDOWS_TEMP_DIR = "C:\\Windows\\Temp";

	private final RemoteFileOps fileOps;
	private final ExceptionTranslator exceptionTranslator;
	private final String tempDir;

	public WrappingTempDirFileOps(RemoteFileOps fileOps, ExceptionTranslator exceptionTranslator) {
		this.fileOps = fileOps;
		this.exceptionTranslator = exceptionTranslator;
		// The temp dir is read once, at construction, and its trailing backslash is removed, so
		// "C:\Windows\Temp\" becomes "C:\Windows\Temp" and remoteFilePath adds exactly one
		// separator.
		this.tempDir = StringUtils.removeEnd(
				SystemConfig.getInstance().getLocalPathForWindowsTemp(DEFAULT_WINDOWS_TEMP_DIR), "\\");
	}

	protected RemoteFileOps getFileOps() {
		return fileOps;
	}

	protected ExceptionTranslator getExceptionTranslator() {
		return exceptionTranslator;
	}

	protected String getTempDir() {
		return tempDir;
	}

	protected String remoteFilePath(String fileName) {
		// For example, "setup.exe" with the default temp dir gives "C:\Windows\Temp\setup.exe".
		return tempDir + "\\" + fileName;
	}

	/**
	 * Copies the file to the temp dir and runs it there with the arguments.
	 */
	@Override
	public long runInTempDir(File localFile, String fileNameInRemote, String[] cmdAndArgs, boolean waitForIt) throws IOException {
		// A failed copy has already been translated inside copyFileToRemoteTempDir before it
		// reaches this method.
		String remoteFile = copyFileToRemoteTempDir(fileNameInRemote, localFile);
		try {
			// waitForIt is passed through unchanged, and the result of runProgram is returned as
			// the run's result.
			return fileOps.runProgram(remoteFile, StringUtils.join(cmdAndArgs, " "), waitForIt);
		} catch (IOException | RuntimeException e) {
			throw exceptionTranslator.translateExceptionNoThrow(e);
		}
	}

	@Override
	public void copyFileFromRemoteTempDir(String fileName, File localFile) throws IOException {
		try {
			// The local side is given as an absolute path, so a relative File resolves against
			// this process's working directory.
			fileOps.copyFileFromRemote(remoteFilePath(fileName), localFile.getAbsolutePath());
		} catch (IOException | RuntimeException e) {
			throw exceptionTranslator.translateExceptionNoThrow(e);
		}
	}

	@Override
	public String copyFileToRemoteTempDir(String srcFile, File file) throws IOException {
		String remoteFile = remoteFilePath(srcFile);
		try {
			fileOps.copyFileToRemote(file.getAbsolutePath(), remoteFile);
		} catch (IOException | RuntimeException e) {
			throw exceptionTranslator.translateExceptionNoThrow(e);
		}
		return remoteFile;
	}

	@Override
	public boolean fileExitsInTempDir(String logFileName) throws IOException {
		try {
			return fileOps.fileExists(remoteFilePath(logFileName));
		} catch (IOException | RuntimeException e) {
			throw exceptionTranslator.translateExceptionNoThrow(e);
		}
	}

	@Override
	public void deleteFile(String srcFile) throws IOException {
		try {
			fileOps.deleteRemoteFile(remoteFilePath(srcFile));
		} catch (IOException | RuntimeException e) {
			throw exceptionTranslator.translateExceptionNoThrow(e);
		}
	}

	/**
	 * Removes a file that runInTempDir left in the temp dir, when it is still there.
	 */
	@Override
	public void cleanRunInTempDir(String command) throws IOException {
		// Checking first means a file that is already gone is not an error. The check and the
		// delete are two remote calls, and each is translated on its own.
		if (fileExitsInTempDir(command)) {
			deleteFile(command);
		}
	}

	@Override
	public void closeIfNotReusing() {
	}

	@Override
	public void close() {
		try {
			fileOps.close();
		} catch (IOException | RuntimeException e) {
			// Close failures are only logged with their message, so close does not rethrow an
			// IOException or RuntimeException.
			logger.warn("Failed to close remote file operations: {}", e.getMessage());
		}
	}
}
