package com.branovia.es.driver.smb2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.TempDirFileOps;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.exceptions.DriverBadCredentialsException;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.BaseVlinkStateFactory;
import com.branovia.es.vlink.SmbRemoteFileOps;
import com.branovia.es.vlink.VlinkRemoteAccessFactory.VlinkRemoteAccess;
import com.branovia.es.vlink.WinRmConfiguration;
import com.branovia.es.vlink.remote.MultipleRemoteAccessTemplate;
import com.branovia.es.vlink.remote.WinRmSmbRemoteConnectionValidator;
import com.branovia.es.vlink.remote.WinRmSmbTempDirFileOpsCallback;
import com.branovia.management.securestrings.services.SecureStringStatic;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.MachineType;
import com.hierynomus.smbj.auth.AuthenticationContext;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

import stubs.winrm.WinRmStandIn;

/**
 * The Windows connectors reach a Windows-like endpoint on loopback: its C$ share is Debian's Samba
 * (set up by .ci/services) and its WinRM service the stand-in of stubs/winrm, which runs commands
 * on the shared folder; the code's own "system.winrm.*" settings point WinRM at the stand-in, which
 * serves http only, so the connectors take the second of the default connect methods (https, http).
 */
@SpringBootTest
@AutoConfigureMockMvc
class WindowsConnectorTest {

	private static final String USER = System.getenv().getOrDefault("SMB_TEST_USER", "smbendpoint");
	private static final String PASSWORD = System.getenv().getOrDefault("SMB_TEST_PASSWORD", "smbendpoint");
	private static final String DRIVE = System.getenv().getOrDefault("SMB_TEST_SHARE_PATH", "/tmp/smbendpoint/C");
	/**
	 * The order matters: index 0 is the http port, 1 the https port and 2 the authentication type.
	 */
	private static final String[] WINRM_SETTINGS = { "system.winrm.http-port", "system.winrm.https-port",
			"system.winrm.local-user-auth-theme" };

	private static WinRmStandIn winRm;

	@Autowired
	private BaseVlinkStateFactory states;
	@Autowired
	private Smb2DriverRepository smb2;

	@BeforeAll
	static void startWinRm() throws Exception {
		winRm = new WinRmStandIn(0, new File(DRIVE), USER, PASSWORD);
		SystemConfig conf = SystemConfig.getInstance();
		conf.setOverrideValue(WINRM_SETTINGS[0], (Object) winRm.getPort());
		// the connect methods keep their default order, https then http: the endpoint has no https port open
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket holds a free port only until the try ends and is then closed, so nothing
			// listens there and the https attempt is refused.
			conf.setOverrideValue(WINRM_SETTINGS[1], (Object) closed.getLocalPort());
		}
		conf.setOverrideValue(WINRM_SETTINGS[2], (Object) "Basic");
	}

	@AfterAll
	static void stopWinRm() {
		for (String setting : WINRM_SETTINGS) {
			SystemConfig.getInstance().removeOverrideValue(setting);
		}
		winRm.stop();
	}

	private BaseVlinkState endpoint(String password) {
		EndpointServer endpoint = new EndpointServer();
		endpoint.setCoreServerId(UUID.randomUUID() + "-CS");
		endpoint.setType(MachineType.STANDALONE);
		endpoint.setHostName("127.0.0.1");
		Credentials credentials = new Credentials().setUserName(USER).setPassword(SecureStringStatic.secure(password));
		credentials.setActive(true);
		endpoint.setCredentials(credentials);
		return states.createFrom(endpoint);
	}

	/** A "batch file" of the endpoint: this machine's shell runs it there, in its own folder. */
	private static File script(Path local, String body) throws Exception {
		Path script = local.resolve("greet.bat");
		Files.writeString(script, body);
		return script.toFile();
	}

	@Test
	void theSmb2DriverCopiesAScriptToTheTempDirRunsItThroughPsexecAndReadsItsResult(@TempDir Path local) throws Exception {
		String unique = UUID.randomUUID().toString();
		// The script writes "hello $1" to state_<unique>.txt beside itself; the UUID keeps files
		// from other runs on the shared drive apart.
		File script = script(local, "echo \"hello $1\" > \"$(dirname \"$0\")/state_" + unique + ".txt\"\n");
		String remoteName = "greet_" + unique + ".bat";

		BaseVlinkState endpoint = endpoint(PASSWORD);
		VlinkRemoteAccess access = smb2.getVlinkRemoteAccessFactory(endpoint).getDefaultForServer(endpoint);
		TempDirFileOps ops = access.getRemoteAccess();
		try {
			// Zero is the shell's status after the echo succeeds.
			assertThat(ops.runInTempDir(script, remoteName, new String[] { "endpoint" }, true)).isZero();
			assertThat(ops.fileExitsInTempDir("state_" + unique + ".txt")).isTrue();
			File result = local.resolve("state.txt").toFile();
			ops.copyFileFromRemoteTempDir("state_" + unique + ".txt", result);
			// The comparison includes the newline that echo appends.
			assertThat(Files.readString(result.toPath(), StandardCharsets.UTF_8)).isEqualTo("hello endpoint\n");

			ops.cleanRunInTempDir(remoteName);
			ops.cleanRunInTempDir("state_" + unique + ".txt");
			// Both files are removed, but only the script's absence is asserted.
			assertThat(ops.fileExitsInTempDir(remoteName)).isFalse();
		} finally {
			ops.closeIfNotReusing();
		}

		BaseVlinkState wrongPassword = endpoint("not-the-password");
		// The whole chain runs inside the lambda, so the exception may come from any of its calls.
		assertThatThrownBy(() -> smb2.getVlinkRemoteAccessFactory(wrongPassword).getDefaultForServer(wrongPassword).getRemoteAccess())
				.isInstanceOf(DriverBadCredentialsException.class);
	}

	@Test
	void winRmSmbTempDirOpsAreHandedOutOnlyWhereSmbAndWinRmBothWorkAndReturnTheCommandsExitCode(@TempDir Path local) throws Exception {
		String unique = UUID.randomUUID().toString();
		File script = script(local, "echo \"$1\" > \"$(dirname \"$0\")/out_" + unique + ".txt\"\nexit 3\n");
		// The null is the domain argument.
		AuthenticationContext auth = new AuthenticationContext(USER, PASSWORD.toCharArray(), null);
		WinRmConfiguration conf = WinRmConfiguration.fromConf();

		// The callback gets the same auth and configuration as its validator, so the ops are
		// handed out only where both SMB and WinRM log on.
		TempDirFileOps ops = new MultipleRemoteAccessTemplate("127.0.0.1", Collections.emptyList()).getRemoteAccess(
				new WinRmSmbTempDirFileOpsCallback(auth, conf, "state.txt", new WinRmSmbRemoteConnectionValidator(auth, conf)));
		try {
			// The script ends with exit 3, and the result 3 shows the remote exit code is passed
			// back as a long.
			assertThat(ops.runInTempDir(script, "run_" + unique + ".bat", new String[] { "ran" }, true)).isEqualTo(3L);
			assertThat(ops.fileExitsInTempDir("out_" + unique + ".txt")).isTrue();
			ops.cleanRunInTempDir("run_" + unique + ".bat");
			ops.cleanRunInTempDir("out_" + unique + ".txt");
		} finally {
			ops.closeIfNotReusing();
		}
	}

	@Test
	void aRefusedLogonIsReportedAgainOnTheNextCall() {
		SmbRemoteFileOps ops = new SmbRemoteFileOps("127.0.0.1", new AuthenticationContext(USER, "not-the-password".toCharArray(), null));
		// The same ops object is called twice, and the second call must raise the same exception
		// as the first.
		assertThatThrownBy(() -> ops.fileExists("C$\\a.txt")).isInstanceOf(DriverBadCredentialsException.class);
		assertThatThrownBy(() -> ops.fileExists("C$\\a.txt")).isInstanceOf(DriverBadCredentialsException.class);
	}
}

