package com.branovia.es.communication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.es.ExecutionServerService;
import com.branovia.es.communication.longpoll.LongPollServlet;
import com.branovia.install.Installer;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointServer;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.shared.VLinkState;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.branovia.vmanage.server.service.TargetFilesComponent;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A connector registers over /vlink, is confirmed and becomes an endpoint in the database, takes
 * the status command queued for it over the long poll and answers it with its status; asked for its
 * data package, it takes the collect command from the long poll, reports the file it made, is asked
 * for that file and uploads it, and the server keeps it under the task's key.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ConnectorChannelTest {

	@Autowired
	private MockMvc mvc;
	@Autowired
	private EndpointServerComponent endpoints;
	@Autowired
	private ExecutionServerService executionServer;
	@Autowired
	private TargetFilesComponent targetFiles;

	private static VlinkProtocol.Status connectorStatus(String guid, String host, long seq, int cpus) {
		return VlinkProtocol.Status.newBuilder().setSeqNumber(seq)
				.setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
						.setVlinkGuid(guid).setVlinkVersion("vlink 3.8.0").setLoaderVersion("loader_3.8.0").setMacAddress("02:00:00:00:00:08")
						.setHostDns(host).setOsver("Debian GNU/Linux 12").setOsArch("x86_64")))
				.setMachineState(VlinkProtocol.MachineState.newBuilder().setCpuInfo(VlinkProtocol.CpuInfo.newBuilder().setCpuNumber(cpus)))
				.build();
	}

	/** Registers a connector for the host and confirms it; returns its access token. */
	private String register(String guid, String host) throws Exception {
		String answer = mvc.perform(post("/vlink/" + guid + "/register2").content(connectorStatus(guid, host, 1, 2).toByteArray()))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		JsonNode registration = new ObjectMapper().readTree(answer);
		String token = registration.get("accessToken").asText();
		mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", token)
				.content("{\"coreServerId\":\"" + registration.get("coreid").asText() + "\"}")).andExpect(status().isOk());
		return token;
	}

	/** Takes the next command from the long poll. */
	private MockHttpServletResponse nextCommand(String guid, String token) throws Exception {
		MockHttpServletRequest poll = new MockHttpServletRequest("GET", "/cs-push/vlink/" + guid + "/command/next");
		poll.setAsyncSupported(true);
		poll.addHeader("X-Access-Token", token);
		MockHttpServletResponse command = new MockHttpServletResponse();
		new LongPollServlet().service(poll, command);
		for (int i = 0; i < 100 && command.getContentAsByteArray().length == 0; i++) {
			Thread.sleep(100);
		}
		return command;
	}

	@Test
	void connectorRegistersAndAnswersTheStatusCommandOfTheLongPoll() throws Exception {
		String guid = UUID.randomUUID().toString();
		String host = "agent-" + guid.substring(0, 8);
		String token = register(guid, host);
		EndpointServer endpoint = endpoints.findByHostname(host);
		assertThat(endpoint.getCoreServerId()).endsWith("-CS");
		assertThat(endpoint.getVlinkState()).isEqualTo(VLinkState.CONNECTED);

		JsonNode statusCommand = new ObjectMapper().readTree(nextCommand(guid, token).getContentAsString());
		assertThat(statusCommand.get("command").asText()).isEqualTo("updateStatus");

		mvc.perform(post("/vlink/" + guid + "/status").param("statusId", statusCommand.get("statusId").asText())
				.header("X-Access-Token", token).content(connectorStatus(guid, host, 2, 8).toByteArray())).andExpect(status().isOk());
		for (int i = 0; i < 50 && endpoints.findByHostname(host).getLastStatusNum() != 2; i++) {
			Thread.sleep(100);
		}
		assertThat(endpoints.findByHostname(host).getLastStatusNum()).isEqualTo(2);

		mvc.perform(post("/vlink/" + guid + "/status").header("X-Access-Token", "not-the-token")
				.content(connectorStatus(guid, host, 3, 8).toByteArray())).andExpect(status().isUnauthorized());
	}

	@Test
	void connectorUploadsTheDataPackageItIsAskedFor() throws Exception {
		String guid = UUID.randomUUID().toString();
		String host = "agent-" + guid.substring(0, 8);
		String token = register(guid, host);
		long endpointId = endpoints.findByHostname(host).getId();
		FileTaskKeys.BaseKey key = TargetFilesComponent.toConnectorDataKey(endpointId);
		// the status command queued at the registration comes first
		mvc.perform(post("/vlink/" + guid + "/status").param("statusId",
				new ObjectMapper().readTree(nextCommand(guid, token).getContentAsString()).get("statusId").asText())
				.header("X-Access-Token", token).content(connectorStatus(guid, host, 2, 2).toByteArray())).andExpect(status().isOk());

		executionServer.execute(new EndpointFilesTask(key));
		VlinkProtocol.Command collect = null;
		try (ZipInputStream pkg = new ZipInputStream(new ByteArrayInputStream(nextCommand(guid, token).getContentAsByteArray()))) {
			for (ZipEntry entry; (entry = pkg.getNextEntry()) != null; ) {
				if (entry.getName().equals("commands/commands.bin")) {
					collect = VlinkProtocol.CommandSequence.parseFrom(pkg.readAllBytes()).getCommands(0);
				}
			}
		}
		assertThat(collect.hasCollectConnectorData()).isTrue();

		VlinkProtocol.Status done = connectorStatus(guid, host, 3, 2).toBuilder()
				.setCommandsStatus(VlinkProtocol.CommandsStatus.newBuilder().addCommandStatus(VlinkProtocol.CommandStatus.newBuilder()
						.setCommandId(collect.getCommandId()).setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED)))
				.setFiles(VlinkProtocol.FileStatus.newBuilder().addFile(VlinkProtocol.ResultFile.newBuilder()
						.setCmdId(collect.getCommandId()).setFileName("logs.zip"))).build();
		mvc.perform(post("/vlink/" + guid + "/status").header("X-Access-Token", token).content(done.toByteArray())).andExpect(status().isOk());

		JsonNode getFile = new ObjectMapper().readTree(nextCommand(guid, token).getContentAsString());
		assertThat(getFile.get("command").asText()).isEqualTo("getFile");
		assertThat(getFile.get("localFile").asText()).isEqualTo("logs.zip");
		mvc.perform(post("/vlink/" + guid + getFile.get("uploadUrl").asText()).header("X-Access-Token", token).content("the logs"))
				.andExpect(status().isOk());

		File stored = targetFiles.getServiceHandle().getRetrievedFileIfAvailable(key, new String[] {CFileDownloadUtils.connectorDataFileName(endpointId)});
		assertThat(stored).hasContent("the logs");
	}
}
