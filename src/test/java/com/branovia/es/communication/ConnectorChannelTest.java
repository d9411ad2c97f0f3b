package com.branovia.es.communication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.es.communication.longpoll.LongPollServlet;
import com.branovia.install.Installer;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.VLinkState;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A connector registers over /vlink, is confirmed and becomes an endpoint in the database, takes
 * the status command queued for it over the long poll and answers it with its status.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ConnectorChannelTest {

	@Autowired
	private MockMvc mvc;
	@Autowired
	private EndpointServerComponent endpoints;

	private static VlinkProtocol.Status connectorStatus(String guid, String host, long seq, int cpus) {
		return VlinkProtocol.Status.newBuilder().setSeqNumber(seq)
				.setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
						.setVlinkGuid(guid).setVlinkVersion("vlink 3.8.0").setLoaderVersion("loader_3.8.0").setMacAddress("02:00:00:00:00:08")
						.setHostDns(host).setOsver("Debian GNU/Linux 12").setOsArch("x86_64")))
				.setMachineState(VlinkProtocol.MachineState.newBuilder().setCpuInfo(VlinkProtocol.CpuInfo.newBuilder().setCpuNumber(cpus)))
				.build();
	}

	@Test
	void connectorRegistersAndAnswersTheStatusCommandOfTheLongPoll() throws Exception {
		String guid = UUID.randomUUID().toString();
		String host = "agent-" + guid.substring(0, 8);

		String answer = mvc.perform(post("/vlink/" + guid + "/register2").content(connectorStatus(guid, host, 1, 2).toByteArray()))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		JsonNode registration = new ObjectMapper().readTree(answer);
		String token = registration.get("accessToken").asText();
		String coreId = registration.get("coreid").asText();

		mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", token)
				.content("{\"coreServerId\":\"" + coreId + "\"}")).andExpect(status().isOk());
		EndpointServer endpoint = endpoints.findByHostname(host);
		assertThat(endpoint.getCoreServerId()).isEqualTo(coreId);
		assertThat(endpoint.getVlinkState()).isEqualTo(VLinkState.CONNECTED);

		MockHttpServletRequest poll = new MockHttpServletRequest("GET", "/cs-push/vlink/" + guid + "/command/next");
		poll.setAsyncSupported(true);
		poll.addHeader("X-Access-Token", token);
		MockHttpServletResponse command = new MockHttpServletResponse();
		new LongPollServlet().service(poll, command);
		for (int i = 0; i < 100 && command.getContentLength() <= 0 && command.getContentAsString().isEmpty(); i++) {
			Thread.sleep(100);
		}
		JsonNode statusCommand = new ObjectMapper().readTree(command.getContentAsString());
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
}
