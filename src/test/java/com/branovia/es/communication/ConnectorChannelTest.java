/*
 * Plays a connector against the server, sending /vlink requests through MockMvc and calling the
 * long poll's servlet directly. The tests cover registration, token checks, status answers, data
 * package upload, agent task results, expiry of unconfirmed registrations, event de-duplication
 * and the status scheduler. register performs the two-step handshake and returns the access token
 * that every later call sends in X-Access-Token. awaitCommand keeps taking commands from the long
 * poll until the wanted one comes. Commands it is not waiting for are answered as a connector
 * would answer them, so the server keeps sending. The seq field gives every status the helpers
 * post a higher sequence number than the one before.
 */
package com.branovia.es.communication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.es.EventData;
import com.branovia.es.ExecutionServerService;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.communication.longpoll.LongPollServlet;
import com.branovia.install.Installer;
import com.branovia.event.AsyncContext;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.EndpointServer;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.packaging.Packaging;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.branovia.vmanage.server.service.TargetFilesComponent;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A connector registers over /vlink, is confirmed and becomes an endpoint in the database, takes
 * the status command queued for it over the long poll and answers it with its status; asked for its
 * data package, it takes the collect command from the long poll, reports the file it made, is asked
 * for that file and uploads it, and the server keeps it under the task's key; an activity's task
 * queued for it reaches it over the long poll, and its answer marks the task's item done.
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
	@Autowired
	private ActivityService activities;
	@Autowired
	private AgentTaskItemService agentTaskItems;
	@Autowired
	private AsyncContext asyncContext;
	@Autowired
	private WebRegistrationRepository webRegistrations;
	/**
	 * Starts above the 1 that register sends; each later status takes ++seq.
	 */
	private long seq = 10;

	/**
	 * Only the sequence number and the CPU count vary between calls, so the server's stored values
	 * can be told apart. For example, a later test answers with seq 1000 and expects last status
	 * number 1000.
	 */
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
		// register2 needs no token; its JSON answer carries accessToken and coreid.
		String answer = mvc.perform(post("/vlink/" + guid + "/register2").content(connectorStatus(guid, host, 1, 2).toByteArray()))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		JsonNode registration = new ObjectMapper().readTree(answer);
		String token = registration.get("accessToken").asText();
		// Confirmation echoes coreid back as coreServerId, with the new token; the first test then
		// expects the endpoint's core server id to end in "-CS".
		mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", token)
				.content("{\"coreServerId\":\"" + registration.get("coreid").asText() + "\"}")).andExpect(status().isOk());
		return token;
	}

	private void postStatus(String guid, String token, VlinkProtocol.Status status, String statusId) throws Exception {
		MockHttpServletRequestBuilder request = post("/vlink/" + guid + "/status").header("X-Access-Token", token).content(status.toByteArray());
		// A statusId is sent only when answering a status request, so the server can match the
		// answer to that request. Statuses that report commands or files are sent without one.
		mvc.perform(statusId == null ? request : request.param("statusId", statusId)).andExpect(status().isOk());
	}

	/**
	 * Takes commands from the long poll until the named one, or a packaged command that matches,
	 * comes; the others are answered as a connector does: a status request with its status, a
	 * package by reporting its commands done.
	 */
	private Object awaitCommand(String guid, String token, String host, String jsonCommand, Predicate<VlinkProtocol.Command> packaged)
			throws Exception {
		return awaitCommand(guid, token, host, command -> command.get("command").asText().equals(jsonCommand), packaged);
	}

	private Object awaitCommand(String guid, String token, String host, Predicate<JsonNode> json, Predicate<VlinkProtocol.Command> packaged)
			throws Exception {
		// At most 10 polls, each of which may wait while the poll is open; after that the helper
		// fails with an AssertionError.
		for (int i = 0; i < 10; i++) {
			byte[] body = LongPollCommands.next(guid, token);
			// A body starting with '{' is a JSON command, and any other non-empty body is read as
			// a zip package. An empty body means the poll timed out, and the loop polls again.
			if (body.length > 0 && body[0] == '{') {
				JsonNode command = new ObjectMapper().readTree(body);
				if (json.test(command)) {
					return command;
				}
				// path(...).asText(null) yields null when the command carries no statusId, so the
				// answer is then posted without one.
				postStatus(guid, token, connectorStatus(guid, host, ++seq, 2), command.path("statusId").asText(null));
			} else if (body.length > 0) {
				// One SUCCEEDED status is collected for each packaged command passed over.
				VlinkProtocol.CommandsStatus.Builder done = VlinkProtocol.CommandsStatus.newBuilder();
				try (ZipInputStream pkg = new ZipInputStream(new ByteArrayInputStream(body))) {
					for (ZipEntry entry; (entry = pkg.getNextEntry()) != null; ) {
						// Only the commands/commands.bin entry is parsed; other entries are
						// skipped.
						if (entry.getName().equals("commands/commands.bin")) {
							for (VlinkProtocol.Command command : VlinkProtocol.CommandSequence.parseFrom(pkg.readAllBytes()).getCommandsList()) {
								// A null packaged predicate means no packaged command is awaited.
								// On a match the command is returned at once, and the commands
								// after it in the package go unreported.
								if (packaged != null && packaged.test(command)) {
									return command;
								}
								done.addCommandStatus(VlinkProtocol.CommandStatus.newBuilder().setCommandId(command.getCommandId())
										.setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED));
							}
						}
					}
				}
				postStatus(guid, token, connectorStatus(guid, host, ++seq, 2).toBuilder().setCommandsStatus(done).build(), null);
			}
		}
		throw new AssertionError("the connector got no awaited command");
	}

	@Test
	void connectorRegistersAndAnswersTheStatusCommandOfTheLongPoll() throws Exception {
		String guid = UUID.randomUUID().toString();
		String host = "agent-" + guid.substring(0, 8);
		String token = register(guid, host);
		EndpointServer endpoint = endpoints.findByHostname(host);
		assertThat(endpoint.getCoreServerId()).endsWith("-CS");
		assertThat(endpoint.getVlinkState()).isEqualTo(VLinkState.CONNECTED);

		// The first status request is queued when the connector registers.
		JsonNode statusCommand = (JsonNode) awaitCommand(guid, token, host, "updateStatus", null);
		postStatus(guid, token, connectorStatus(guid, host, 1000, 8), statusCommand.get("statusId").asText());
		// The status is applied after the POST returns, so the test polls up to 50 times at 100
		// ms.
		for (int i = 0; i < 50 && endpoints.findByHostname(host).getLastStatusNum() != 1000; i++) {
			Thread.sleep(100);
		}
		assertThat(endpoints.findByHostname(host).getLastStatusNum()).isEqualTo(1000);

		// A wrong token is refused, and so is a second register2 for a guid that is already
		// registered.
		mvc.perform(post("/vlink/" + guid + "/status").header("X-Access-Token", "not-the-token")
				.content(connectorStatus(guid, host, 1001, 8).toByteArray())).andExpect(status().isUnauthorized());
		mvc.perform(post("/vlink/" + guid + "/register2").content(connectorStatus(guid, host, 1002, 8).toByteArray()))
				.andExpect(status().isUnauthorized());
		// With a wrong token the servlet answers 401 at once, so there is no need to wait for an
		// asynchronous answer.
		MockHttpServletRequest poll = new MockHttpServletRequest("GET", "/cs-push/vlink/" + guid + "/command/next");
		poll.setAsyncSupported(true);
		poll.addHeader("X-Access-Token", "not-the-token");
		MockHttpServletResponse refused = new MockHttpServletResponse();
		new LongPollServlet().service(poll, refused);
		assertThat(refused.getStatus()).isEqualTo(401);
	}

	@Test
	void connectorUploadsTheDataPackageItIsAskedFor() throws Exception {
		String guid = UUID.randomUUID().toString();
		String host = "agent-" + guid.substring(0, 8);
		String token = register(guid, host);
		long endpointId = endpoints.findByHostname(host).getId();
		// The key built from the endpoint id starts the collect task and is used again below to
		// find the stored file.
		FileTaskKeys.BaseKey key = TargetFilesComponent.toConnectorDataKey(endpointId);

		executionServer.execute(new EndpointFilesTask(key));
		// A null command name makes the JSON predicate's equals(null) false, so every JSON command
		// is answered and only a packaged collect command is returned.
		VlinkProtocol.Command collect = (VlinkProtocol.Command) awaitCommand(guid, token, host, (String) null, VlinkProtocol.Command::hasCollectConnectorData);

		// The status reports the collect command as succeeded and names logs.zip as its result
		// file under the same command id. That report is what brings the getFile command.
		VlinkProtocol.Status done = connectorStatus(guid, host, ++seq, 2).toBuilder()
				.setCommandsStatus(VlinkProtocol.CommandsStatus.newBuilder().addCommandStatus(VlinkProtocol.CommandStatus.newBuilder()
						.setCommandId(collect.getCommandId()).setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED)))
				.setFiles(VlinkProtocol.FileStatus.newBuilder().addFile(VlinkProtocol.ResultFile.newBuilder()
						.setCmdId(collect.getCommandId()).setFileName("logs.zip"))).build();
		postStatus(guid, token, done, null);

		JsonNode getFile = (JsonNode) awaitCommand(guid, token, host, "getFile", null);
		assertThat(getFile.get("localFile").asText()).isEqualTo("logs.zip");
		// uploadUrl is a path relative to /vlink/{guid}.
		mvc.perform(post("/vlink/" + guid + getFile.get("uploadUrl").asText()).header("X-Access-Token", token).content("the logs"))
				.andExpect(status().isOk());

		// The stored file is looked up by the task key and by a file name derived from the
		// endpoint id.
		File stored = targetFiles.getServiceHandle().getRetrievedFileIfAvailable(key, new String[] {CFileDownloadUtils.connectorDataFileName(endpointId)});
		assertThat(stored).hasContent("the logs");
	}

	@Test
	void aQueuedAgentTaskReachesTheConnectorAndItsResultTheDatabase() throws Exception {
		String guid = UUID.randomUUID().toString();
		String host = "agent-" + guid.substring(0, 8);
		String token = register(guid, host);
		// Only the endpoint is set; create gives the item its id, which is read back from the same
		// object below.
		AgentTaskItem item = new AgentTaskItem();
		item.setVm(endpoints.findByHostname(host));
		asyncContext.runAsSystemUser(() -> activities.create(AgentTaskAction.UPDATE_STATE, item));

		JsonNode statusCommand = (JsonNode) awaitCommand(guid, token, host,
				command -> command.path("statusId").asText().startsWith(item.getId() + "-"), null);
		postStatus(guid, token, connectorStatus(guid, host, ++seq, 4), statusCommand.get("statusId").asText());
		// Polls up to 100 times at 100 ms, about 10 seconds.
		for (int i = 0; i < 100 && agentTaskItems.readOne(item.getId()).getStatus() != AgentTaskItemStatus.DONE; i++) {
			Thread.sleep(100);
		}
		assertThat(agentTaskItems.readOne(item.getId()).getStatus()).isEqualTo(AgentTaskItemStatus.DONE);
	}

	@Test
	void aRegistrationLeftUnconfirmedForMoreThanTenMinutesIsDroppedByTheExpirySweep() throws Exception {
		// Two registrations are left unconfirmed. Only the stale one is pushed back 11 minutes,
		// past the ten-minute limit; the fresh one is the control.
		String stale = UUID.randomUUID().toString();
		String fresh = UUID.randomUUID().toString();
		JsonNode[] registrations = new JsonNode[2];
		String[] guids = { stale, fresh };
		for (int i = 0; i < 2; i++) {
			registrations[i] = new ObjectMapper().readTree(mvc.perform(post("/vlink/" + guids[i] + "/register2")
					.content(connectorStatus(guids[i], "agent-" + guids[i].substring(0, 8), 1, 2).toByteArray()))
					.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
		}
		// The field is private and has no setter, so it is overwritten by reflection.
		ReflectionTestUtils.setField(webRegistrations.getConnectorWebRegistrationData(stale), "creationTimestamp",
				System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(11));

		// The sweep is run directly instead of waiting for its schedule.
		webRegistrations.removeExpired();

		for (int i = 0; i < 2; i++) {
			mvc.perform(post("/vlink/" + guids[i] + "/confirmRegistration2").header("X-Access-Token", registrations[i].get("accessToken").asText())
					.content("{\"coreServerId\":\"" + registrations[i].get("coreid").asText() + "\"}"))
					.andExpect(i == 0 ? status().isUnauthorized() : status().isOk());
		}
	}

	/** The connector's event log message with the index and text, from its agent "Patch agent". */
	private static VlinkProtocol.EventMessage event(long index, String text) {
		return VlinkProtocol.EventMessage.newBuilder().setMsgIndex(index).setTimestamp(System.currentTimeMillis())
				.setLevel(VlinkProtocol.EventMessage.LogLevel.LWARNING)
				.setVagent(VlinkProtocol.PackagedAgent.newBuilder().setPackageId(Packaging.PackageMeta.newBuilder().setDisplayName("Patch agent")))
				.setMessage(VlinkProtocol.Error.newBuilder().setPublicMessage(text)).build();
	}

	/**
	 * The status cache is shared by the whole server, so only messages starting with the test's
	 * guid are counted.
	 */
	private List<String> cachedEvents(String text) {
		return CacheHelper.getInstance().getStatusCache().getStatusData().getEvents().stream().map(EventData::getMessage)
				.filter(message -> message != null && message.startsWith(text)).collect(Collectors.toList());
	}

	@Test
	void theEventsOfAConnectorsStatusReachTheStatusCacheOnceEach() throws Exception {
		String guid = UUID.randomUUID().toString();
		String host = "agent-" + guid.substring(0, 8);
		String token = register(guid, host);

		VlinkProtocol.Status withEvents = connectorStatus(guid, host, ++seq, 2).toBuilder()
				.setEventLog(VlinkProtocol.EventLog.newBuilder().addMessage(event(1, guid + " one")).addMessage(event(2, guid + " two"))).build();
		postStatus(guid, token, withEvents, null);
		for (int i = 0; i < 50 && cachedEvents(guid).size() < 2; i++) {
			Thread.sleep(100);
		}
		assertThat(cachedEvents(guid)).containsExactly(guid + " one", guid + " two");

		// a later status repeats the log with one new message: only that one is added
		postStatus(guid, token, connectorStatus(guid, host, ++seq, 2).toBuilder().setEventLog(VlinkProtocol.EventLog.newBuilder()
				.addMessage(event(1, guid + " one")).addMessage(event(2, guid + " two")).addMessage(event(3, guid + " three"))).build(), null);
		// Exactly three messages are expected, so the repeated indexes 1 and 2 must not be added
		// again.
		for (int i = 0; i < 50 && cachedEvents(guid).size() < 3; i++) {
			Thread.sleep(100);
		}
		assertThat(cachedEvents(guid)).containsExactly(guid + " one", guid + " two", guid + " three");
	}

	/**
	 * A connector's first status is queued when it registers; once it has answered, only the status
	 * scheduler's next time slot (a timer task per server) queues the next one, through the
	 * machine work pool to the long poll.
	 */
	@Test
	void afterAConnectorAnsweredAStatusTheStatusSchedulerBringsTheNextOne() throws Exception {
		String guid = UUID.randomUUID().toString();
		String host = "agent-" + guid.substring(0, 8);
		String token = register(guid, host);
		// This first request comes from the registration and is answered with its own statusId.
		JsonNode first = (JsonNode) awaitCommand(guid, token, host, "updateStatus", null);
		postStatus(guid, token, connectorStatus(guid, host, ++seq, 2), first.get("statusId").asText());

		JsonNode next = (JsonNode) awaitCommand(guid, token, host, "updateStatus", null);
		// A different statusId shows that this is a new request from the scheduler, not the first
		// one sent again.
		assertThat(next.get("statusId").asText()).isNotEqualTo(first.get("statusId").asText());
	}
}
