/*
 * Runs the SSH driver's remote file operations against a local SSH server, with credentials taken
 * from environment variables. Each remote test builds a standalone endpoint state with a random
 * core server ID and opens RemoteFileOps in try-with-resources. Where it needs a folder, it works
 * under a random /tmp path that it removes with rm -rf. One test checks property binding instead:
 * it pushes a property source to the front, creates a fresh BranoviaProperties bean and removes
 * the source in finally.
 */
package com.branovia.es.driver.ssh;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.ExitCodeOutputMsg;
import com.branovia.RemoteFileOps;
import com.branovia.es.connector.channel.DataType;
import com.branovia.es.connector.channel.FileSessionChannel;
import com.branovia.es.connector.channel.GetFileCommandLogic;
import com.branovia.es.exceptions.CommandExecutionException;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.BaseVlinkStateFactory;
import com.branovia.management.securestrings.services.SecureStringStatic;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.MachineType;
import com.branovia.properties.BranoviaProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * The SSH connector reaches a Linux endpoint (Debian's OpenSSH server on loopback, set up by
 * .ci/services), copies a script to it, runs it and reads its output and the file it wrote; a wrong
 * password is refused. The commands that reconfigure a connector installed by package management
 * on such an endpoint are set apart: its server URL script and its server ID script.
 */
@SpringBootTest
@AutoConfigureMockMvc
class SshConnectorTest {

	private static final String USER = System.getenv().getOrDefault("SSH_TEST_USER", "sshendpoint");
	private static final String PASSWORD = System.getenv().getOrDefault("SSH_TEST_PASSWORD", "sshendpoint");

	@Autowired
	private BaseVlinkStateFactory states;
	@Autowired
	private SshDriverRepository ssh;
	@Autowired
	private ConfigurableApplicationContext context;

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

	@Test
	void copiesAScriptRunsItAndReadsItsResult(@TempDir Path local) throws Exception {
		Path script = local.resolve("greet.sh");
		// tee sends the greeting both to standard output and to out.txt, so the output message and
		// the copied file can both be checked. exit 3 shows the exit code is passed through.
		Files.writeString(script, "echo \"hello $1\" | tee \"$(dirname \"$0\")/out.txt\"\nexit 3\n");
		String dir = "/tmp/ssh-connector-test-" + UUID.randomUUID();

		try (RemoteFileOps ops = ssh.getRemoteFileOpsFactory().getRemoteFileOps(endpoint(PASSWORD))) {
			ops.createDirectory(dir);
			ops.copyFileToRemote(script.toString(), dir + "/greet.sh");
			assertThat(ops.fileExists(dir + "/greet.sh")).isTrue();

			// "endpoint" reaches the script as $1, as the "hello endpoint" output shows.
			ExitCodeOutputMsg result = ops.runProgramWithMsg("sh " + dir + "/greet.sh", "endpoint", true);
			assertThat(result.getExitCode()).isEqualTo(3L);
			assertThat(result.getOutputMsg()).contains("hello endpoint");

			File copiedBack = local.resolve("out.txt").toFile();
			ops.copyFileFromRemote(dir + "/out.txt", copiedBack.toString());
			assertThat(Files.readString(copiedBack.toPath(), StandardCharsets.UTF_8)).isEqualTo("hello endpoint\n");
			ops.runProgram("rm -rf " + dir, null, true);
		}

		// The wrong password already fails when getRemoteFileOps opens the connection.
		assertThatThrownBy(() -> ssh.getRemoteFileOpsFactory().getRemoteFileOps(endpoint("not-the-password")))
				.isInstanceOf(CommandExecutionException.class);
	}

	@Test
	void settingTheUrlReconfigureCommandLeavesTheIdReconfigureCommandItsOwnScript() {
		MapPropertySource setting = new MapPropertySource("reconfigure-url-command",
				Map.of("package-management.connector.installer.reconfigure.command", "sudo /opt/utils/set_url.sh"));
		// addFirst gives this source the highest precedence over every other property source.
		context.getEnvironment().getPropertySources().addFirst(setting);
		try {
			// A new bean is created from the factory so it binds the environment with the added
			// source; only the URL key is set, and the ID command must keep its default script.
			BranoviaProperties properties = context.getAutowireCapableBeanFactory().createBean(BranoviaProperties.class);
			assertThat(properties.getPackageManagementConnectorInstallerReconfigureUrlCommand()).isEqualTo("sudo /opt/utils/set_url.sh");
			assertThat(properties.getPackageManagementConnectorInstallerReconfigureIdCommand())
					.isEqualTo("sudo /usr/local/branovia/Branovia-Utils/set_server_id.sh");
		} finally {
			// Removing the source in finally keeps the shared context's environment unchanged for
			// other tests.
			context.getEnvironment().getPropertySources().remove(setting.getName());
		}
	}

	@Test
	void runningWithoutWaitingForTheOutputStillReturnsTheExitCode() throws Exception {
		try (RemoteFileOps ops = ssh.getRemoteFileOpsFactory().getRemoteFileOps(endpoint(PASSWORD))) {
			// The call passes a null argument and false as the last flag, and still returns the
			// exit code 3.
			assertThat(ops.runProgram("sh -c 'exit 3'", null, false)).isEqualTo(3L);
		}
	}

	/** Only the vSphere driver is rate limited; the SSH driver has no delay to give. */
	@Test
	void theSshDriverHasNoCommandDelay() {
		assertThat(endpoint(PASSWORD).getDriverFactory().getDriver("SSH").getCommandDelay()).isNull();
	}

	@Test
	void copyingIntoAMissingFolderFails(@TempDir Path local) throws Exception {
		Path script = local.resolve("greet.sh");
		Files.writeString(script, "exit 0\n");
		try (RemoteFileOps ops = ssh.getRemoteFileOpsFactory().getRemoteFileOps(endpoint(PASSWORD))) {
			// The folder is random and never created, so the copy has no target directory.
			assertThatThrownBy(() -> ops.copyFileToRemote(script.toString(), "/tmp/missing-" + UUID.randomUUID() + "/greet.sh"))
					.isInstanceOf(CommandExecutionException.class);
		}
	}

	@Test
	void aChannelFileIsFetchedBesideAnotherWhoseNameStartsWithItsName(@TempDir Path local) throws Exception {
		String dir = "/tmp/ssh-connector-test-" + UUID.randomUUID();
		Path log = Files.writeString(local.resolve("agent.log"), "today\n");
		// agent.log.1 starts with the name agent.log, so fetching agent.log must return only
		// today's content.
		Path rotated = Files.writeString(local.resolve("agent.log.1"), "yesterday\n");

		try (RemoteFileOps ops = ssh.getRemoteFileOpsFactory().getRemoteFileOps(endpoint(PASSWORD))) {
			ops.createDirectory(dir);
			ops.createDirectory(dir + "/files");
			ops.copyFileToRemote(log.toString(), dir + "/files/agent.log");
			ops.copyFileToRemote(rotated.toString(), dir + "/files/agent.log.1");

			// The channel's root is the test folder with '/' as separator; the two files were
			// copied into its files subfolder.
			FileSessionChannel channel = new FileSessionChannel(ops, dir, '/');
			assertThat(new GetFileCommandLogic().getByteArrayOutputStream(channel, DataType.FILES, "agent.log").toString(StandardCharsets.UTF_8))
					.isEqualTo("today\n");
			ops.runProgram("rm -rf " + dir, null, true);
		}
	}
}
