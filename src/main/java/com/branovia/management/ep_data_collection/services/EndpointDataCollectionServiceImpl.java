/*
 * Starts endpoint data collection and stores its results as collected data items. When properties
 * enable it, triggerDataCollection gives the bulk task runner a configuration, a sender that
 * queues an endpoint-data file task, and the task repository that selects endpoints.
 * mergeFileForEndpoint reads collectedEndpointData.json from a returned zip and keys agents by
 * name and version. It then inserts or updates one item per name, version and item code, and marks
 * the endpoint's task as ended with success or failure. getCollectedEndpointDataAsString joins
 * every stored item text into one JSON document, headed by a comment built from task and endpoint
 * counts.
 */
package com.branovia.management.ep_data_collection.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.bulkrun.services.BulkRunConfiguration;
import com.branovia.bulkrun.services.BulkRunType;
import com.branovia.bulkrun.services.BulkTaskRunnerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.es.ExecutionServerService;
import com.branovia.management.ep_data_collection.entities.CollectedDataItem;
import com.branovia.management.ep_data_collection.repositories.EndpointDataCollectionTaskRepository;
import com.branovia.management.ep_data_collection.repositories.EndpointDataItemRepository;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.LongText;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;
import com.branovia.utils.ZipUtils;
import com.branovia.vmanage.server.service.TargetFilesComponent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import javax.annotation.security.PermitAll;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class EndpointDataCollectionServiceImpl implements EndpointDataCollectionService {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private EndpointDataItemRepository itemRepository;
	
	@Autowired
	private EndpointDataCollectionTaskRepository taskRepository;
	
	@Autowired
	private ExecutionServerService esService;
	
	@Autowired
	private BranoviaProperties branoviaProperties;
	
	@Autowired
	private ZipUtils zipUtils;
	
	@Autowired
	private BulkTaskRunnerService taskRunner;
	
	/**
	 * Holds one zip's temporary extraction folder. unzip must run before getUnzippedJson, and
	 * clean deletes the folder and ignores any delete failure.
	 */
	private class UnzippedDir { 
		private static final String JSON_FILE_NAME = "collectedEndpointData.json";
		
		private final File zipFile;
		
		/**
		 * Stays null until the temp directory is created, so clean does nothing if creation
		 * failed.
		 */
		File extractedToDir = null;
		
		UnzippedDir(File zipped){
			zipFile = zipped;
		}
		
		public UnzippedDir unzip() throws IOException {
			// Each call creates its own new temp directory, so separate merges do not share
			// extracted files.
			extractedToDir = Files.createTempDirectory("zip_extracted_").toFile();
			zipUtils.unzip(zipFile, extractedToDir, null);
			return this;
		}
		
		public File getUnzippedJson() {
			return new File(extractedToDir, JSON_FILE_NAME);
		}
		
		public void clean() {
			if(extractedToDir != null) {
				try {
					FileUtils.deleteDirectory(extractedToDir);
				} catch (IOException e) {}
			}
		}
	}
	
	@Transactional
	@PermitAll
	public void mergeFileForEndpoint(File resultFile, long endpointServerId) {
		ObjectMapper mapper = new ObjectMapper();
		
		UnzippedDir unzippedDir = null;
		try {
			unzippedDir = new UnzippedDir(resultFile);
			unzippedDir.unzip();
			
			// Jackson reads nested objects as maps and arrays as lists, which the casts done
			// through getObject rely on.
			Map<String, Object> discoveryFileMap = mapper.readValue(unzippedDir.getUnzippedJson(), HashMap.class);
						
			// If "agents" is missing, NoSuchElementException reaches the outer catch and the task
			// is marked failed.
			List<Map<String, Object>> agents = getObject(discoveryFileMap, "agents");
						
			// Keys are ordered by name and then by version. Two agents with the same name and
			// version keep only the one that comes later in the file.
			Map<Pair<String, String>, Map<String, Object>> keyToAgentMap = new TreeMap<>(Comparator
					.comparing(Pair<String, String>::getFirst)
					.thenComparing(Pair<String, String>::getSec));
			
			for(Map<String, Object> agent: agents) {
				try {
					String name = getObject(agent, "name");
					Map<String, Object> discoveredData = getObject(agent, "discoveredData");
					String version = getObject(discoveredData, "version");
					
					keyToAgentMap.put(new Pair<String, String>(name, version), agent);
				} catch(NoSuchElementException e) {
					String agentStr;
					try {
						agentStr = mapper.writeValueAsString(agent);
					} catch (JsonProcessingException ex) {
						agentStr = agent.toString();
					}
					
					logger.error("{} in the object: {}", e.getMessage(), agentStr);
				}
			}
			
			keyToAgentMap.forEach((key, agentMap) -> {
				// content stays null if serialization fails, and that null is then stored in the
				// LongText.
				String content = null;
				try {
					content = mapper.writeValueAsString(agentMap);
				} catch (JsonProcessingException jsonError) {
					logger.error("{} in the object: name={}, version={}", jsonError.getMessage(), key.getFirst(), key.getSec());
				}
				
				// If searchBy, both item codes, or discoveredData is missing, only this agent is
				// logged and skipped.
				try {
					Map<String, Object> searchBy = getObject(agentMap, "searchBy");
					
					String itemCode = getItemCode(searchBy);
					
					Map<String, Object> discoveredData = getObject(agentMap, "discoveredData");
					String displayVersion = null;
					// displayVersion is optional and stays null when absent.
					try {
						displayVersion = getObject(discoveredData, "displayVersion");
					} catch(NoSuchElementException e) {
						// no action
					}
					LongText itemText = new LongText().setContent(content);

					CollectedDataItem persisted = itemRepository.findByNameAndVersionAndItemCode(key.getFirst(), key.getSec(), itemCode);
					
					if(persisted == null) {
						itemRepository.save(new CollectedDataItem()
								.setName(key.getFirst())
								.setVersion(key.getSec())
								.setDisplayVersion(displayVersion)
								.setItemCode(itemCode)
								.setItemText(itemText));
					} else {
						// The stored content is replaced only when the hashes differ. The managed
						// entity is changed in place, with no save call.
						if(!itemText.getHash().equals(persisted.getItemText().getHash())) {
							persisted.getItemText().setContent(itemText.getContent());
						}
					}
				} catch(NoSuchElementException e) {
					logger.error(e.getMessage() + " in the object: " + content);
				}
			});
			// Success is recorded after all agents have been handled, even if some were skipped.
			taskRunner.setTaskEndTimeForEndpoint(endpointServerId, BulkRunType.EP_DATA_COLLECTION, true);
		} catch (Exception e) {
			// The null check runs first so that contains is never called on null. A message
			// containing "duplicate key" sets no end time and logs nothing.
			if(e.getMessage() == null || !e.getMessage().contains("duplicate key")) {
				taskRunner.setTaskEndTimeForEndpoint(endpointServerId, BulkRunType.EP_DATA_COLLECTION, false);
				logger.error("Processing data from endpoint failed", e);
			}
		} finally {
			// Runs on success and on failure, so the extracted files are always removed once unzip
			// has created the directory.
			if(unzippedDir != null) {
				unzippedDir.clean();
			}
		}		
	}
	
	@Override
	@Transactional
	@PermitAll
	public String getCollectedEndpointDataAsString() {
		// The comment text is placed between the quotes as it is, without escaping.
		StringBuilder builder = new StringBuilder("{\"comment\":\"")
											.append(buildComment())
											.append("\",\"agents\":[");
		List<CollectedDataItem> items = itemRepository.findAllOrderByNameAsc();
		for(CollectedDataItem item: items) {
			builder.append(item.getItemText().getContent()).append(',');
		}
		
		// With items {a} and {b}, the builder holds ...[{a},{b}, and the trailing comma is
		// dropped. With no items, nothing is removed and the result ends in "agents":[]}.
		if(!items.isEmpty()) {
			// remove the last ,
			builder.delete(builder.length() - 1, builder.length());
		}
		builder.append("]}");
		
		return builder.toString();
	}
	
	@Override 
	@Transactional
	@PermitAll
	public void triggerDataCollection() {
		boolean enabled = branoviaProperties.getEpDataCollectionEnabled();
		if(enabled) {
			// Every limit, the failure timeout, the periodic full-scan settings and the retry
			// count come from properties.
			BulkRunConfiguration configuration = new BulkRunConfiguration()
					.setMaxToRun(branoviaProperties.getEpDataCollectionTasksLimit())
					.setRunFailedAfterMins(branoviaProperties.getEpDataCollectionRunFailedAfterMins())
					.setEnablePeriodicalRun(branoviaProperties.getEpDataCollectionEnablePeriodicalFullScan())
					.setPeriodicalRunDelayHours(branoviaProperties.getEpDataCollectionPeriodicalFullScanDelayHours())
					.setMaxIterations(branoviaProperties.getEpDataCollectionFailedMaxIterations())
					.setType(BulkRunType.EP_DATA_COLLECTION);
			// sendCommandToEndpoint is passed as the action the runner calls for each endpoint it
			// picks.
			taskRunner.triggerRun(configuration, this::sendCommandToEndpoint, taskRepository);
		}
	}
	

	/**
	 * Prefers upgradeCode and falls back to packageName. For example, {"packageName":"x"} gives
	 * "x". A non-String value throws ClassCastException, which the per-agent catch does not
	 * handle.
	 */
	private String getItemCode(Map<String, Object> searchBy) {
		Object itemCode = searchBy.get("upgradeCode");
		
		if(itemCode == null) {
			itemCode = searchBy.get("packageName");
		}
		
		if(itemCode == null) {
			throw new NoSuchElementException("Either upgradeCode or packageName has to be present");
		}
		
		return (String) itemCode;
	}
	
	/**
	 * Sends the endpoint a file task keyed for endpoint data through the execution server. The
	 * result comes back later as the zip that mergeFileForEndpoint reads.
	 */
	private void sendCommandToEndpoint(Long endpointId) {
		FileTaskKeys.BaseKey taskKey = TargetFilesComponent.toEndpointDataKey(endpointId);
		EndpointFilesTask task = new EndpointFilesTask(taskKey);
		esService.execute(task);
	}
	
	@SuppressWarnings("unchecked")
	private <T> T getObject(Map<String, Object> map, String key) {
		Object o = map.get(key);
		if(o == null) {
			throw new NoSuchElementException("Value is absent for the requiered key: " + key);
		}
		return (T) o;
	}
	
	/**
	 * Fills the message arguments in order: endpoints with a task end time, capable connected
	 * endpoints, and tasks started but not finished.
	 */
	private String buildComment() {
		 long numEndpointsProcessed = taskRunner.countEndTimeNotNull(BulkRunType.EP_DATA_COLLECTION);
		 long numEndpointsConnected = taskRepository.countEndpointsConnectedAndAbleToCollectData();
		 long activeTasks = taskRunner.countStartedAndNotFinished(BulkRunType.EP_DATA_COLLECTION);
		 
		 return Messages.message("endpoint.data-collection.comment", new String[] {String.valueOf(numEndpointsProcessed),
				 																  String.valueOf(numEndpointsConnected),
				 																  String.valueOf(activeTasks)});
	}
}
