/*
 * Runs commands and file operations on a remote host over one JSch SSH session, which the
 * constructor opens. Commands go through "exec" channels with a pseudo-terminal, and
 * waitForChannel polls them. Each SFTP operation opens a fresh channel wrapped in CloseableObj, so
 * try-with-resources disconnects it. Most SFTP calls retry once after a permission-denied error,
 * after running sudo chown and chmod on the path through runProgram. Directory creation for users
 * other than root detects the admin group and runs sudo mkdir, creating a missing home directory
 * for the duration. Library exceptions are rethrown through SshExceptionTranslatorForJsch. After
 * close the session is null, so every later operation fails.
 */
package com.branovia.es.ssh;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.branovia.ExitCodeOutputMsg;
import com.branovia.RemoteFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.Credentials;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.exceptions.DirMissingException;
import com.branovia.es.utilities.FileTransferTrackingInfo;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringStatic;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshRemoteOps implements RemoteFileOps {
	/**
	 * A separate logger name with a ".cmd" suffix, so command output and transfer timing can be
	 * enabled apart from the main logger.
	 */
	static final Logger commandsLogger = LoggerFactory.getLogger(SshRemoteOps.class.getName() + ".cmd");
	/**
	 * Caps how many bytes of mktemp output are read.
	 */
	private static final int MAX_TEMP_FILE_NAME_LENGTH = 1024;
	/**
	 * Octal owner-execute bit, ORed into the current mode: 0644 | 0100 = 0744.
	 */
	private static final int S_IXUSR = 0100; // Execute/Search by owner

	/**
	 * SFTP status code for "no such file". fileExists and dirExists map it to false.
	 */
	private static final int NO_SUCH_FILE = 2;

	/**
	 * Appending stops once the builder reaches this length, so one poll's text can exceed it by up
	 * to one 1024-byte read.
	 */
	private static final int MAX_LOGGED_INPUT_STRING_LEN = 10000;

	private static final String DEFAULT_TEMP_DIR = "/var/jetpatch-temp";
	/**
	 * All three %s slots take the same quoted path. This variant gives group ownership to
	 * root:sudo.
	 */
	private static final String MKDIR_AN_SUDO_COMMAND = "sudo mkdir -p %s && sudo chmod 774 %s && sudo chown root:sudo %s";

	/**
	 * Sets only the group (":wheel") and leaves the owner unchanged.
	 */
	private static final String MKDIR_WHEEL_COMMAND = "sudo mkdir -p %s &&  sudo chmod 774 %s &&  sudo chown :wheel %s";
	/**
	 * Prints exactly one of sudo, wheel or unknown. "unknown" has no key in MKDIR_COMMANDS, so
	 * runMkdirAsAdmin rejects it.
	 */
	private static final String GET_ADMIN_GROUP_COMMAND =
			"if getent group sudo >/dev/null; then echo sudo; " +
					"elif getent group wheel >/dev/null; then echo wheel; " +
					"else echo unknown; fi";
	private static final Map<String, String> MKDIR_COMMANDS = Map.of(
			"sudo", MKDIR_AN_SUDO_COMMAND,
			"wheel", MKDIR_WHEEL_COMMAND
	);
	private static final String CHECK_USER_HOME_COMMAND = "[ -d %s ] && echo exists || echo missing";
	private static final String CREATE_USER_HOME_COMMAND = "sudo mkdir -p %s && sudo chown %s:%s %s";

	/**
	 * Milliseconds allowed for the initial session connect.
	 */
	private static final int connectTimeout = 60000;

	/**
	 * Milliseconds applied as the session's socket timeout once it is connected.
	 */
	private static final int sessionTimeout = 60000;
	private final String host;
	private JSch jsch;
	private final Credentials creds;
	/**
	 * Shared by every channel this class opens, and null after close.
	 */
	Session session;

	static final Logger logger = LoggerFactory.getLogger(SshRemoteOps.class);

	/**
	 * Connects at once, so connection or authentication failures surface from the constructor as
	 * translated exceptions. A null JSch is replaced with a fresh instance.
	 */
	public SshRemoteOps(JSch jsch, String server, Credentials creds) {
		this.jsch = jsch;
		if (this.jsch == null) {
			this.jsch = new JSch();
		}

		this.creds = creds;
		host = server;
		connect();
	}

	public SshRemoteOps(String server, Credentials creds) {
		this(null, server, creds);
	}

	void connect() {
		try {
			String[] hostAndPort = host.split(":");
			int port = 22;
			if (hostAndPort.length == 2) {
				port = Integer.parseInt(hostAndPort[1]);
			}
			session = jsch.getSession(creds.getUser(), hostAndPort[0], port);

			// With this set, a host key not already known is accepted rather than failing the
			// connect.
			session.setConfig("StrictHostKeyChecking", "no");
			if (creds.isPasswordEnabled()) {
				SecureString password = creds.getPassword();
				// TODO [security, protecting plaintext] Find usages of SecureStringStatic and wrap in try{} or return SecureString
				String rawPassword = SecureStringStatic.read(password);
				session.setPassword(rawPassword);
			} else {
				// Key mode: the private key text is turned into bytes with the platform charset. A
				// missing passphrase becomes an empty one.
				String privateKeyStr = SecureStringStatic.read(creds.getSshKey());
				byte[] privateKey = privateKeyStr.getBytes();
				boolean haveSshKeyPassphrase = !SecureString.isNullOrEmpty(creds.getSshKeyPassphrase());
				String sshKeyPassphrase = haveSshKeyPassphrase ?
						SecureStringStatic.read(creds.getSshKeyPassphrase())
						: "";
				byte[] passPhrase = sshKeyPassphrase.getBytes();
				// The identity is registered on the JSch object, not the session, so it must be
				// added before session.connect below.
				jsch.addIdentity(creds.getUser(), privateKey, null, passPhrase);
			}

			session.connect(connectTimeout);
			// The read timeout is applied only after the connection succeeds; connect has its own
			// limit.
			session.setTimeout(sessionTimeout);
		} catch (com.jcraft.jsch.JSchException e) {
			throw SshExceptionTranslatorForJsch.translateException(e); // connect throws com.jcraft.jsch.JSchException
		}
	}

	@Override
	public void close() {
		if (session != null) {
			session.disconnect();
			session = null;
		}
	}

	@Override
	public long runProgram(String guestProgramName, String commandLineArgs, boolean waitForIt) {
        try {
            return runProgramWithMsg(guestProgramName, commandLineArgs, waitForIt).getExitCode();
        } catch (IOException e) {
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
	}
	@Override
	public ExitCodeOutputMsg runProgramWithMsg(String guestProgramName, String commandLineArgs, boolean waitForIt) throws IOException{
	String command = "";
	long exitCode = 0L;
		try {

			command = getCommandline(guestProgramName, commandLineArgs);
			ChannelExec channel = runCommand(command);
			try {
				if (waitForIt) {
					InputStream in = channel.getInputStream();
					return waitForChannel(channel, in);
				} else { // wait for exit code but not for output
					while (!channel.isClosed()) {
						try {
							TimeUnit.SECONDS.sleep(1);
						} catch (InterruptedException e) {
							// Restores the interrupt flag so callers can see it. The exit status
							// is then read from a channel that may still be open.
							Thread.currentThread().interrupt();
							break;
						}
					}
					exitCode = channel.getExitStatus();
				}
			} finally {
				// The exec channel is released on every path, including when waitForChannel
				// throws.
				channel.disconnect();
			}
		} catch (IOException e) {
			throw SshExceptionTranslatorForJsch.translateException(e);
		} catch (JSchException e) {
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
		// Reached only when waitForIt is false; the output message is left unset.
		return new ExitCodeOutputMsg().setExitCode(exitCode);
	}
	/**
	 * For example ("sudo chmod", "764 '/x'") gives "sudo chmod 764 '/x'". Null or empty arguments
	 * yield the program name alone.
	 */
	protected String getCommandline(String programName, String commandLineArgs) {
		String command;
		if (!Strings.isNullOrEmpty(commandLineArgs)) {
			command = programName + " " + commandLineArgs;
		} else {
			command = programName;
		}
		return command;
	}

	/**
	 * Returns a connected exec channel that the caller must disconnect. The pseudo-terminal means
	 * a sudo password prompt, if any, shows up in the stream waitForChannel reads.
	 */
	protected ChannelExec runCommand(String command) throws JSchException {
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setPty(true);
		channel.setCommand(command);
		channel.connect();
		return channel;
	}

	/**
	 * Polls once a second for up to five minutes. Each round drains the bytes available, keeping
	 * only that round's text as the output message. Output containing the sudo prompt aborts with
	 * an IOException. A closed channel returns its exit status. A timeout or interrupt returns
	 * exit code 1 with "Timeout". The channel is not disconnected here.
	 */
	protected ExitCodeOutputMsg waitForChannel(ChannelExec channel, InputStream in) throws IOException {
		byte[] buffer = new byte[1024];
		ExitCodeOutputMsg result = new ExitCodeOutputMsg();
		long defaultTimeout = TimeUnit.MINUTES.toMillis(5);
		long startTime = System.currentTimeMillis();
		while(System.currentTimeMillis() - startTime < defaultTimeout) {
			StringBuilder sb = new StringBuilder();
			while (in.available() > 0) {
				int i = in.read(buffer, 0, buffer.length);
				// A negative count means end of stream.
				if (i < 0) {
					break;
				}
				if (sb.length() < MAX_LOGGED_INPUT_STRING_LEN) {
					sb.append(new String(buffer, 0, i));
				}
			}
			if (sb.length() > 0) {
				String output = sb.toString();
				if (commandsLogger.isDebugEnabled()) {
					commandsLogger.debug(output);
				}
				if (output.contains("[sudo] password")) {
					// TODO check precedence relatively to smart detection of runProgram command result
					throw new IOException("sudo permissions are not properly set");
				}
				result.setOutputMsg("Command output: " +  output);
			}

			// Checked after draining, so output already available when the command ends is
			// captured before returning.
			if (channel.isClosed()) {
				result.setExitCode((long) channel.getExitStatus());
				return result;
			}
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return new ExitCodeOutputMsg().setExitCode(1L).setOutputMsg("Timeout");
	}

	@Override
	public void copyFileFromRemote(String remotePathName, String localPathName) throws IOException {
		try {
			try (OutputStream fos = new FileOutputStream(localPathName); CloseableObj<ChannelSftp> channelObj = openChannel();) {
				ChannelSftp channel = channelObj.getObj();
					try {
						channel.get(remotePathName, fos);
					} catch (com.jcraft.jsch.SftpException ex) { // means id == 3 "Permission denied"
						if (ex.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
							changePermissions(remotePathName);
							channel.get(remotePathName, fos);
						} else {
							throw ex;
						}
					}

			}
		} catch (com.jcraft.jsch.SftpException e) {
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
	}

	@Override
	public void copyFileToRemote(String localPathName, String remotePathName) throws IOException {
		long startTime = System.currentTimeMillis();
		if (commandsLogger.isDebugEnabled()) {
			// TODO optimize Strings
			commandsLogger.debug(FileTransferTrackingInfo.getStartInfo(localPathName, remotePathName, startTime));
		}
		File localFile = new File(localPathName);
		try {
			try (InputStream fis = new FileInputStream(localPathName); CloseableObj<ChannelSftp> channelObj = openChannel();) {
				ChannelSftp channel = channelObj.getObj();
				try {
					channel.put(fis, remotePathName);
				} catch (com.jcraft.jsch.SftpException ex) { // means id == 3 "Permission denied"
					if (ex.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
						changePermissions(remotePathName); // Throws SftpException
						channel.put(fis, remotePathName);
					} else {
						throw ex;
					}
				}

				// TODO check that the remote is Linux; set permissions remotely like runCommandGetOutput
				if (localFile.canExecute()) {
					addExecutableBit(channel, remotePathName);
				}
				if (commandsLogger.isDebugEnabled()) {
					// TODO optimize Strings
					commandsLogger.debug(FileTransferTrackingInfo.getFinishInfo(localPathName, remotePathName, startTime));
				}
			}
		} catch (com.jcraft.jsch.SftpException e) {
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
	}

	/**
	 * For example, a remote mode of 0644 becomes 0744. Group and other bits are untouched.
	 */
	protected void addExecutableBit(ChannelSftp channel, String remotePathName) throws com.jcraft.jsch.SftpException {
		SftpATTRS stat = channel.stat(remotePathName); // Throws SftpException
		channel.chmod(stat.getPermissions() | SshRemoteOps.S_IXUSR, remotePathName); // Throws SftpException
	}

	/**
	 * With only a destination, put opens an upload stream, which creates the remote file; nothing
	 * is written. Failures get the storage hint from translateSftpExceptionDuringPut.
	 */
	public void createFile(String remotePathName) throws IOException {
		try {
			try (CloseableObj<ChannelSftp> channelObj = openChannel();) {
				ChannelSftp channel = channelObj.getObj();
				channel.put(remotePathName);
			}
		} catch (com.jcraft.jsch.SftpException e) {
			throw SshExceptionTranslatorForJsch.translateSftpExceptionDuringPut(e);
		}
	}

	/**
	 * Lets try-with-resources release a channel; each subclass's close decides how the wrapped
	 * object is released.
	 */
	abstract static class CloseableObj<T> implements Closeable {
		protected T obj;
		public T getObj() {
			return obj;
		}
		public CloseableObj(T obj) {
			this.obj = obj;
		}
	}

	/**
	 * Each call opens and connects a new SFTP channel on the shared session; closing the wrapper
	 * disconnects only that channel.
	 */
	protected CloseableObj<ChannelSftp> openChannel() {
		try {
			ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			return new CloseableObj<ChannelSftp>(channel) {
				@Override public void close() {
					obj.disconnect();
				}
			};
		} catch (com.jcraft.jsch.JSchException e) { // openChannel throws com.jcraft.jsch.JSchException
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
	}

	@Override
	public void renameRemoteFile(String oldName, String newName) throws IOException {
		try {
			try (CloseableObj<ChannelSftp> channelObj = openChannel();) {
				ChannelSftp channel = channelObj.getObj();
				channel.rename(oldName, newName); // Throws SftpException
			}
		} catch (com.jcraft.jsch.SftpException e) {
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
	}

	@Override
	public void createDirectory(String path) throws IOException {
		if ("root".equals(creds.getUserName())) {
			try {
				try (CloseableObj<ChannelSftp> channelObj = openChannel();) {
					ChannelSftp channel = channelObj.getObj();
					channel.mkdir(path);
				}
			} catch (com.jcraft.jsch.SftpException e) {
				throw SshExceptionTranslatorForJsch.translateException(e);
			}
		} else {
			try {
				runMkdirAsAdmin(path);
			} catch (JSchException e) {
				throw SshExceptionTranslatorForJsch.translateException(e);
			}
		}
	}

	/**
	 * Order: ensure the home directory, detect the admin group, then run the group's mkdir
	 * template. The finally block removes the home directory only if this call created it, even
	 * when mkdir failed. For example "/opt/a b" becomes "sudo mkdir -p '/opt/a b' && sudo chmod
	 * 774 '/opt/a b' && sudo chown root:sudo '/opt/a b'".
	 */
	private void runMkdirAsAdmin(String path) throws IOException, com.jcraft.jsch.JSchException {
		String user = creds.getUser();
		if (user == null) {
			throw new IOException("User is null or empty");
		}

		boolean createdUserHome = ensureUserHome(user);
		try {
			String adminGroup = getAdminGroup();
			if (adminGroup == null) {
				throw new com.jcraft.jsch.JSchException("Admin group detection failed (null)");
			}
			String template = MKDIR_COMMANDS.get(adminGroup);
			if (template == null) {
				throw new com.jcraft.jsch.JSchException("Unsupported admin group: " + adminGroup);
			}
			String quotedPath = shellQuote(path);
			String command = String.format(template, quotedPath, quotedPath, quotedPath);
			logger.debug("Executing mkdir as {} group: {}", adminGroup, command);
			ChannelExec channelExec = runCommand(command);
			waitForChannel(channelExec);
		} finally {
			// If we created the home directory, clean it up afterward
			if (createdUserHome) {
				removeUserHome(user);
			}
		}
	}

	// Wraps a value in single quotes so the remote shell treats it as one literal word
	private static String shellQuote(String value) {
		// An embedded quote closes the quoting, adds an escaped quote, then reopens it: it's
		// becomes 'it'\''s'. Null becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Assumes the home directory is /home/<user>. The check's output is read to end of stream, and
	 * text containing "missing" triggers a creation owned by user:user. A return of true tells the
	 * caller to delete it afterwards.
	 */
	private boolean ensureUserHome(String user) throws IOException, com.jcraft.jsch.JSchException {
		String userHome = "/home/" + user;
		String checkCmd = String.format(CHECK_USER_HOME_COMMAND, shellQuote(userHome));
		ChannelExec checkChannel = runCommand(checkCmd);

		String result;
		try (InputStream in = checkChannel.getInputStream()) {
			result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			checkChannel.disconnect();
		}

		if (result.contains("missing")) {
			String createCmd = String.format(CREATE_USER_HOME_COMMAND, shellQuote(userHome), shellQuote(user), shellQuote(user), shellQuote(userHome));
			logger.debug("Executing: {}", createCmd);
			ChannelExec createChannel = runCommand(createCmd);
			waitForChannel(createChannel);
			return true;
		}
		return false;
	}


	/**
	 * Turns any non-zero exit, including the timeout result of 1, into an IOException carrying the
	 * output. The channel is always disconnected.
	 */
	private void waitForChannel(ChannelExec channel) throws IOException {
		try {
			InputStream in = channel.getInputStream();
			ExitCodeOutputMsg result = waitForChannel(channel, in);
			if (result.getExitCode() != 0) {
				throw new IOException("Command failed with exit code " + result.getExitCode() +
						(result.getOutputMsg() != null ? ". Output: " + result.getOutputMsg() : ""));
			}
		} finally {
			channel.disconnect();
		}
	}

	private void removeUserHome(String user) throws IOException, com.jcraft.jsch.JSchException {
		// Recursively deletes the whole /home/<user> path through sudo.
		ChannelExec channel = runCommand("sudo rm -rf " + shellQuote("/home/" + user));
		waitForChannel(channel);
	}

	/**
	 * Reads the detection script's output to end of stream and trims it. Empty output yields null,
	 * which runMkdirAsAdmin rejects.
	 */
	private String getAdminGroup() throws IOException, com.jcraft.jsch.JSchException {
		ChannelExec channel = runCommand(GET_ADMIN_GROUP_COMMAND);
		try (InputStream in = channel.getInputStream()) {
			String group = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			return group.isEmpty() ? null : group;
		} finally {
			if (channel != null && channel.isConnected()) {
				channel.disconnect();
			}
		}
	}

	@Override
	public void deleteRemoteFile(String remotePathName) throws IOException {
		try {
			try (CloseableObj<ChannelSftp> channelObj = openChannel();) {
				ChannelSftp channel = channelObj.getObj();
				try {
					channel.rm(remotePathName);
				} catch (com.jcraft.jsch.SftpException ex) { // means id == 3 "Permission denied"
					if (ex.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
						changePermissions(remotePathName);
						channel.rm(remotePathName);
					} else {
						throw ex;
					}
				}
			}
		} catch (com.jcraft.jsch.SftpException e) {
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
	}

	@Override
	public boolean fileExists(String remotePathName) throws IOException {
		// similar to the one above
		try {
			try (CloseableObj<ChannelSftp> channelObj = openChannel();) {
				ChannelSftp channel = channelObj.getObj();
				try {
					return channel.stat(remotePathName).isReg();
				} catch (com.jcraft.jsch.SftpException ex) {
					if ((ex.id == ChannelSftp.SSH_FX_PERMISSION_DENIED)) {
						changePermissions(remotePathName);
						return channel.stat(remotePathName).isReg();
					} else {
						throw ex;
					}
				}
			}
		} catch (com.jcraft.jsch.SftpException e) {
			if (e.id == NO_SUCH_FILE) {
				return false;
			}
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
	}

	@Override
	public boolean dirExists(String remotePathName) throws IOException {
		try {
			try (CloseableObj<ChannelSftp> channelObj = openChannel();) {
				ChannelSftp channel = channelObj.getObj();
				SftpATTRS stat;
				try {
					stat = channel.stat(remotePathName);
				} catch (com.jcraft.jsch.SftpException ex) {
					if ((ex.id == ChannelSftp.SSH_FX_PERMISSION_DENIED)) {
						changePermissions(remotePathName);
						stat = channel.stat(remotePathName);
					} else {
						throw ex;
					}
				}
				return stat.isDir();
			}
		} catch (com.jcraft.jsch.SftpException e) {
			if (e.id == NO_SUCH_FILE) {
				return false;
			}
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
	}

	/**
	 * Without the marker folder in the path, only the path itself is changed. With it, each
	 * element from the path up to the marker folder is changed, then the marker folder itself, so
	 * "M/channel/log.txt" changes log.txt, channel (recursively) and M, where M is the marker
	 * folder.
	 */
	private void changePermissions(String remotePathName) throws SftpException {
		File file = new File(remotePathName);
		// Only a path below a folder named exactly "branovia" is walked up to that folder.
		if (remotePathName.contains("/branovia/")) {
			while (!file.getName().equals("branovia")) {
				changePermissions(file);
				file = file.getParentFile();
			}
		}
		changePermissions(file);
	}

	/**
	 * Runs sudo chown to the login user, then sudo chmod 764, through runProgram with waiting. For
	 * user "deploy" and "/x/y" this gives "sudo chown 'deploy' '/x/y'". A folder named "channel"
	 * gets -R on both. Exit codes are not examined.
	 */
	private void changePermissions(File folder) {
		String chownCommand = "sudo chown";
		String chmodCommand = "sudo chmod";
		if (folder.getName().equals("channel")){
			chownCommand = chownCommand + " -R";
			chmodCommand = chmodCommand + " -R";
		}
		runProgram(chownCommand, String.format("%s %s", shellQuote(creds.getUserName()), shellQuote(folder.getAbsolutePath())), true);
		runProgram(chmodCommand, "764 " + shellQuote(folder.getAbsolutePath()), true);
	}

	@Override
	public Collection<FileRecord> listDirectory(String pathName) throws IOException { // similar to the one above
		try {
			try (CloseableObj<ChannelSftp> channelObj = openChannel();) {
				ChannelSftp channel = channelObj.getObj();
				Vector<com.jcraft.jsch.ChannelSftp.LsEntry> entries = new Vector<>();
				try {
					entries = channel.ls(pathName);
				} catch (com.jcraft.jsch.SftpException ex) {
					if (ex.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
						changePermissions(pathName);
						entries = channel.ls(pathName);
					} else {
						throw ex;
					}
				}

				List<FileRecord> res = new ArrayList<>();

				for (com.jcraft.jsch.ChannelSftp.LsEntry entry : entries) {
					if ((".".equals(entry.getFilename()) || "..".equals(entry.getFilename()))) {
						continue;
					} else {
						FileRecord fr = new FileRecord() { // TODO group of classes with similar bodies
							public boolean isDirectory() {
								return entry.getAttrs().isDir();
							}
							@Override public String getName() {
								return entry.getFilename();
							}
						};

						res.add(fr);
					}
				}
				return res;
			}
		} catch (com.jcraft.jsch.SftpException e) {
			throw SshExceptionTranslatorForJsch.translateException(e);
		}
	}

	/**
	 * Tries remote mktemp first. A JSch failure or empty output falls back to tryGetFileHack,
	 * while an IOException from mktemp propagates. If both yield nothing, the call fails.
	 */
	public String createTempFile() throws IOException {
		String tmpFile;
		try {
			tmpFile = getTempFileViaMkTemp();
		} catch (com.jcraft.jsch.JSchException e) {
			tmpFile = null;// fall back
		}
		if (tmpFile != null) {
			return tmpFile;
		}
		tmpFile = tryGetFileHack();
		if (tmpFile != null) {
			return tmpFile;
		}
		throw new IOException("Failed to create temp file");
	}

	/**
	 * Up to ten random names of the form prefix plus a number from 0 to 99999 are tried;
	 * Math.random 0.123456 gives 12345. Existence is checked with fileExists, then the first free
	 * name is created. If all ten exist, null is returned.
	 */
	protected String tryGetFileHack() throws IOException {
		String tempDir = existsOrFallbackToDefault(SystemConfig.getInstance().getLocalPathForLinuxTemp(DEFAULT_TEMP_DIR));
		for (int i = 0; i < 10; i++) { // a retry. exists too
			String tmpFile = tempDir + "/branovia_mgr_tmp" + ((int) (Math.random() * 100000.0));
			if (!fileExists(tmpFile)) {
				createFile(tmpFile);
				return tmpFile;
			}
		}
		return null;
	}

	/**
	 * Reads at most 1024 bytes of mktemp output and trims the trailing newline. The command's exit
	 * status is not checked, and empty output yields null.
	 */
	protected String getTempFileViaMkTemp() throws com.jcraft.jsch.JSchException, IOException {
		ChannelExec channel = runCommand("mktemp");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream in = channel.getInputStream()) {
			ByteStreams.copy(ByteStreams.limit(in, MAX_TEMP_FILE_NAME_LENGTH), bos);
		} finally {
			channel.disconnect();
		}
		String tmpFile = bos.toString().trim();
		bos.close();
		if (Strings.isNullOrEmpty(tmpFile)) {
			return null;
		}
		return tmpFile;
	}
	/**
	 * A missing configured directory is replaced by the default without checking that the default
	 * exists. I/O errors are wrapped in DirMissingException.
	 */
	private String existsOrFallbackToDefault(String tempDir) throws CommandExecutionException {
		try {
			if (!dirExists(tempDir)) {
				return DEFAULT_TEMP_DIR;
			}
			return tempDir;
		} catch (IOException e) {
			throw new DirMissingException(e);
		}
	}
}
