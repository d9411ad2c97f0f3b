/*
 * Integration test that plays a connector against the server's vlink HTTP endpoints: it registers
 * and confirms an endpoint, runs the collection job, answers long-poll commands until the collect
 * command arrives, reports that command done with a result file, uploads a zip when the server
 * asks for it, waits for the bulk-run task to finish, and reads back the suggested discovery file.
 * The field seq is shared by the helpers and rises with each status they post. The second test
 * only checks that a task is started for an endpoint reporting a single flag.
 */
package com.branovia.management.ep_data_collection;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.bulkrun.entities.BulkRunTask;
import com.branovia.bulkrun.services.BulkRunType;
import com.branovia.bulkrun.services.BulkTaskRunnerService;
import com.branovia.es.communication.LongPollCommands;
import com.branovia.install.Installer;
import com.branovia.management.ep_data_collection.services.EndpointDataCollectionJob;
import com.branovia.packaging.Packaging;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.service.EndpointServerComponent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The job starts a collection task on a connected endpoint whose connector reports the
 * ENDPOINT_DATA_COLLECTION flag; the connector takes the command, uploads the zip it made, and its
 * agents (the one without an item code skipped) come back in the suggested discovery file.
 */
@SpringBootTest
@AutoConfigureMockMvc
@WithMockUser
class EndpointDataCollectionJobTest {

	@Autowired
	private MockMvc mvc;
	@Autowired
	private EndpointServerComponent endpoints;
	@Autowired
	private EndpointDataCollectionJob job;
	@Autowired
	private BulkTaskRunnerService taskRunner;
	/**
	 * Registration posts sequence number 1, and every later status post pre-increments this field,
	 * so those posts carry 11, 12, 13 and so on, always above the registration's number.
	 */
	private long seq = 10;

	/**
	 * Builds a status that reports one vlink package carrying both flags. The guid, hostname and
	 * sequence number vary per call; the second test edits the result to keep only one flag.
	 */
	private static VlinkProtocol.Status connectorStatus(String guid, String host, long seq) {
		Packaging.PackageMeta vlink = Packaging.PackageMeta.newBuilder()
				.setId(Packaging.PackageId.newBuilder().setPayloadName("vlink").setPayloadVersion("3.8.0"))
				.addFlags("CONFIGURABLE_LOGON_USER").addFlags("ENDPOINT_DATA_COLLECTION").build();
		return VlinkProtocol.Status.newBuilder().setSeqNumber(seq)
				.setInstallStatus(VlinkProtocol.InstallStatus.newBuilder().setCurrentVlink(Installer.VlinkLoaderConf.newBuilder()
						.setVlinkGuid(guid).setVlinkVersion("vlink 3.8.0").setLoaderVersion("loader_3.8.0").setMacAddress("02:00:00:00:00:07")
						.setHostDns(host).setOsver("Debian GNU/Linux 12").setOsArch("x86_64")))
				.setPackageManagerStatus(VlinkProtocol.PackageManagerStatus.newBuilder().setPackageStore(VlinkProtocol.PackageStore.newBuilder()
						.setPackageCollection(Packaging.PackageCollection.newBuilder().addPackages(Packaging.PackageEntry.newBuilder().setPackageMeta(vlink)))))
				.build();
	}

	private void postStatus(String guid, String token, VlinkProtocol.Status status, String statusId) throws Exception {
		// A null statusId sends the post without the statusId query parameter. Either way the
		// server must answer 200.
		mvc.perform(statusId == null ? post("/vlink/" + guid + "/status").header("X-Access-Token", token).content(status.toByteArray())
				: post("/vlink/" + guid + "/status").header("X-Access-Token", token).param("statusId", statusId).content(status.toByteArray()))
				.andExpect(status().isOk());
	}

	/** Answers the connector's commands until the collect command (or, with json, the named json command) comes. */
	private Object awaitCommand(String guid, String token, String host, String json) throws Exception {
		// Allows ten long polls in all. An empty body still uses up one attempt and posts nothing.
		for (int i = 0; i < 10; i++) {
			byte[] body = LongPollCommands.next(guid, token);
			// A body starting with '{' is a JSON command; any other non-empty body is read as a
			// zip package of protobuf commands.
			if (body.length > 0 && body[0] == '{') {
				JsonNode command = new ObjectMapper().readTree(body);
				// With json null, equals(null) is false, so every JSON command is answered with a
				// status and the loop goes on.
				if (command.get("command").asText().equals(json)) {
					return command;
				}
				// asText(null) yields null when the command has no statusId, which makes
				// postStatus leave out the parameter.
				postStatus(guid, token, connectorStatus(guid, host, ++seq), command.path("statusId").asText(null));
			} else if (body.length > 0) {
				// Gathers a SUCCEEDED status for each protobuf command passed over, so they can
				// all be acknowledged in one post.
				VlinkProtocol.CommandsStatus.Builder done = VlinkProtocol.CommandsStatus.newBuilder();
				try (ZipInputStream pkg = new ZipInputStream(new ByteArrayInputStream(body))) {
					for (ZipEntry entry; (entry = pkg.getNextEntry()) != null; ) {
						// Only this entry is parsed; any other entry in the package is skipped.
						if (entry.getName().equals("commands/commands.bin")) {
							for (VlinkProtocol.Command command : VlinkProtocol.CommandSequence.parseFrom(pkg.readAllBytes()).getCommandsList()) {
								// In JSON mode the collect command is not returned; it is
								// acknowledged like the others.
								if (json == null && command.hasCollectEndpointData()) {
									return command;
								}
								done.addCommandStatus(VlinkProtocol.CommandStatus.newBuilder().setCommandId(command.getCommandId())
										.setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED));
							}
						}
					}
				}
				// Sends one status listing every command acknowledged in the package. If the
				// collect command was returned above, this post is not made for that package.
				postStatus(guid, token, connectorStatus(guid, host, ++seq).toBuilder().setCommandsStatus(done).build(), null);
			}
		}
		// Reached after ten polls without the awaited command.
		throw new AssertionError("the connector got no awaited command");
	}

	@Test
	void theJobCollectsTheAgentsOfAFlaggedEndpointIntoTheDiscoveryFile() throws Exception {
		// The random guid makes the hostname unique, so findByHostname finds only this test's
		// endpoint.
		String guid = UUID.randomUUID().toString();
		String host = "collect-" + guid.substring(0, 8);
		// register2 answers with JSON that holds accessToken and coreid; both are needed to
		// confirm the registration.
		String answer = mvc.perform(post("/vlink/" + guid + "/register2").content(connectorStatus(guid, host, 1).toByteArray()))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		JsonNode registration = new ObjectMapper().readTree(answer);
		String token = registration.get("accessToken").asText();
		mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", token)
				.content("{\"coreServerId\":\"" + registration.get("coreid").asText() + "\"}")).andExpect(status().isOk());
		long endpointId = endpoints.findByHostname(host).getId();
		// The stored flags also include CONFIGURABLE_LOGON_USER, so only containment is checked
		// here.
		assertThat(endpoints.findByHostname(host).getVlinkFlags()).contains("ENDPOINT_DATA_COLLECTION");

		// The task must exist and already have a start time once this call returns, because it is
		// checked right away.
		job.getAndMergeEndpointData();
		assertThat(taskRunner.findByEndpointIds(List.of(endpointId), BulkRunType.EP_DATA_COLLECTION)).singleElement()
				.satisfies(task -> assertThat(task.getStartTime()).isNotNull());
		VlinkProtocol.Command collect = (VlinkProtocol.Command) awaitCommand(guid, token, host, null);

		// Marks the collect command SUCCEEDED and attaches a result file tied to its command id.
		// The awaitCommand call that follows waits for the server's getFile command.
		postStatus(guid, token, connectorStatus(guid, host, ++seq).toBuilder()
				.setCommandsStatus(VlinkProtocol.CommandsStatus.newBuilder().addCommandStatus(VlinkProtocol.CommandStatus.newBuilder()
						.setCommandId(collect.getCommandId()).setStatus(VlinkProtocol.CommandStatus.Status.SUCCEEDED)))
				.setFiles(VlinkProtocol.FileStatus.newBuilder().addFile(VlinkProtocol.ResultFile.newBuilder()
						.setCmdId(collect.getCommandId()).setFileName("endpointData.zip"))).build(), null);
		// The getFile command carries uploadUrl, a path that is appended to /vlink/<guid> for the
		// upload.
		JsonNode getFile = (JsonNode) awaitCommand(guid, token, host, "getFile");
		// Agent a is found by upgradeCode and agent b by packageName. Agent c has an empty
		// searchBy and must not appear in the discovery file.
		String agents = "{\"agents\":["
				+ "{\"name\":\"" + host + "-a\",\"searchBy\":{\"upgradeCode\":\"{A}\"},\"discoveredData\":{\"version\":\"1.0\",\"displayVersion\":\"1.0 SP1\"}},"
				+ "{\"name\":\"" + host + "-b\",\"searchBy\":{\"packageName\":\"pkg-b\"},\"discoveredData\":{\"version\":\"2.0\"}},"
				+ "{\"name\":\"" + host + "-c\",\"searchBy\":{},\"discoveredData\":{\"version\":\"3.0\"}}]}";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the stream through try-with-resources finishes the archive before toByteArray
		// reads it.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("collectedEndpointData.json"));
			out.write(agents.getBytes(StandardCharsets.UTF_8));
		}
		mvc.perform(post("/vlink/" + guid + getFile.get("uploadUrl").asText()).header("X-Access-Token", token).content(zip.toByteArray()))
				.andExpect(status().isOk());
		// The uploaded zip is processed asynchronously. This polls up to 100 times at 100 ms,
		// about ten seconds, until success is set; get(0) relies on the single task asserted
		// earlier.
		for (int i = 0; i < 100 && taskRunner.findByEndpointIds(List.of(endpointId), BulkRunType.EP_DATA_COLLECTION).get(0).getSuccess() == null; i++) {
			Thread.sleep(100);
		}
		BulkRunTask task = taskRunner.findByEndpointIds(List.of(endpointId), BulkRunType.EP_DATA_COLLECTION).get(0);
		assertThat(task.getSuccess()).isTrue();

		// The file is served as a download named discoveryData.json.
		MockHttpServletResponse file = mvc.perform(get("/suggestedDiscoveryFileDownload")).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", "attachment; filename=discoveryData.json")).andReturn().getResponse();
		JsonNode discovery = new ObjectMapper().readTree(file.getContentAsByteArray());
		assertThat(discovery.get("comment").asText()).startsWith("Data collected from ").contains(" connected and able to collect");
		List<String> names = new ArrayList<>();
		discovery.get("agents").forEach(agent -> names.add(agent.get("name").asText()));
		// Uses contains instead of an exact list because agents from other endpoints can also be
		// in the file.
		assertThat(names).contains(host + "-a", host + "-b").doesNotContain(host + "-c");
	}

	@Test
	void theJobStartsATaskOnAnEndpointWhoseOnlyFlagIsDataCollection() throws Exception {
		String guid = UUID.randomUUID().toString();
		String host = "collect-only-" + guid.substring(0, 8);
		VlinkProtocol.Status.Builder onlyFlag = connectorStatus(guid, host, 1).toBuilder();
		// Clears the flags on the first package's metadata and adds back only the collection flag.
		onlyFlag.getPackageManagerStatusBuilder().getPackageStoreBuilder().getPackageCollectionBuilder().getPackagesBuilder(0)
				.getPackageMetaBuilder().clearFlags().addFlags("ENDPOINT_DATA_COLLECTION");
		JsonNode registration = new ObjectMapper().readTree(mvc.perform(post("/vlink/" + guid + "/register2").content(onlyFlag.build().toByteArray()))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
		mvc.perform(post("/vlink/" + guid + "/confirmRegistration2").header("X-Access-Token", registration.get("accessToken").asText())
				.content("{\"coreServerId\":\"" + registration.get("coreid").asText() + "\"}")).andExpect(status().isOk());
		// With one flag the stored value must equal the flag exactly.
		assertThat(endpoints.findByHostname(host).getVlinkFlags()).isEqualTo("ENDPOINT_DATA_COLLECTION");

		job.getAndMergeEndpointData();
		assertThat(taskRunner.findByEndpointIds(List.of(endpoints.findByHostname(host).getId()), BulkRunType.EP_DATA_COLLECTION)).singleElement()
				.satisfies(task -> assertThat(task.getStartTime()).isNotNull());
	}
}
