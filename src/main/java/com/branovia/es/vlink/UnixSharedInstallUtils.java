/*
 * Copies a local executable into a remote temp directory and runs it through a shell. The command
 * line carries the temp dir, a sudo mode token, the password when one is needed, and the caller's
 * arguments. cleanRunInTempDir deletes the copied file through the temp-dir ops. Call setOsFamily
 * before runInTempDir for AIX targets, because the family picks ksh over bash.
 */
package com.branovia.es.vlink;

import com.branovia.RemoteFileOps;
import com.branovia.TempDirFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.Credentials;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringStatic;
import com.branovia.os.OsFamily;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnixSharedInstallUtils {
	TempDirFileOps tempOps;
	private String tempDir;
	private char dirSeparator;
	private RemoteFileOps remoteOps;
	private OsFamily osFamily;
	static final Logger logger = LoggerFactory.getLogger(UnixSharedInstallUtils.class);
	
	public UnixSharedInstallUtils(RemoteFileOps remoteOps, TempDirFileOps ops, String tempDir) {
		this.tempOps = ops;
		this.tempDir = tempDir;
		this.dirSeparator = '/';
		this.remoteOps = remoteOps;		
	}
	
	public UnixSharedInstallUtils setOsFamily(OsFamily osFamily) {
		this.osFamily = osFamily;
		return this;
	}

	
	public void cleanRunInTempDir(String remoteFileName) throws IOException{
		tempOps.deleteFile(remoteFileName);
	}

	public long runInTempDir(Credentials credentials, File localExe, String remoteName,  String[] cmdLineArgs, boolean waitForIt) throws IOException {
		// Password mode is the inverse of the sudo-no-password setting in the system
		// configuration.
		boolean isSudoPassword  = !SystemConfig.getInstance().getLinuxSudoNoPassword();	
		// The directory must exist before the copy, so it is created when missing.
		if(!remoteOps.dirExists(tempDir)) remoteOps.createDirectory(tempDir);
		String remoteFile = remoteFilePath(remoteName);
		remoteOps.copyFileToRemote(localExe.getAbsolutePath(), remoteFile);
		// Layout is "file tempDir mode [password] args". For root, tempDir /tmp/x, file a_1 and
		// args {"-v"}, the result is "/tmp/x/a_1 /tmp/x nosudo  -v".
		String cmdLineOne = remoteFile + " " + tempDir;
		String logCmdLine;
		// root skips sudo entirely, and the password is never appended, whatever the configuration
		// says.
		if ("root".equals(credentials.getUser())) {
			cmdLineOne = cmdLineOne + " nosudo ";
			logger.debug("root no sudo");
			logCmdLine=cmdLineOne;
		} else {
			if (isSudoPassword) {
				cmdLineOne = cmdLineOne + " sudopassword ";
			} else {
				cmdLineOne = cmdLineOne + " sudonopassword ";
			}
			logger.debug("user use sudo");
			// the logged line never contains the password
			logCmdLine = cmdLineOne;
			// The raw password goes directly after the mode token, only in the executed line.
			if (isSudoPassword) {
				SecureString password = credentials.getPassword();
				String rawPassword = SecureStringStatic.read(password);
				cmdLineOne = cmdLineOne + rawPassword;
			}
		}
		String commandLine = StringUtils.join(cmdLineArgs, " ");
		// Arguments are also replaced in the logged line.
		logCmdLine = logCmdLine + " <arguments not logged>";
		cmdLineOne = cmdLineOne + " " + commandLine;
		// Any family other than AIX, including null, runs under /bin/bash.
		String interpreter = OsFamily.AIX == osFamily ? "/usr/bin/env ksh" : "/bin/bash";
		logger.info("SSH remote cmd line: " +interpreter + " "+ logCmdLine);
		return remoteOps.runProgram(interpreter, cmdLineOne,  waitForIt);
	}
	
	private String remoteFilePath(String remoteName) {
		// The separator is always '/', whatever osFamily is set.
		return tempDir + dirSeparator +remoteName;
	}
	
	
}
