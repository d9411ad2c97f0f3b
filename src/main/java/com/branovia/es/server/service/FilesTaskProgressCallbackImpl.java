package com.branovia.es.server.service;

import com.branovia.core.agentpackages.services.AgentPackageRecoveryService;
import com.branovia.es.FilesTaskProgressCallback;
import com.branovia.management.ep_data_collection.services.EndpointDataCollectionService;
import com.branovia.model.EndpointFilesTask;
import com.branovia.model.FileTaskKeys;
import com.branovia.vlink.VlinkProtocol;
import com.branovia.vmanage.server.service.TargetFilesComponent;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Hands the file an endpoint files task got from the connector to whoever asked for it: a vAgent's
 * package or configuration to the package recovery, collected endpoint data to the data collection,
 * and a listing, a file's content or the connector data package to the target files that the
 * screens and services read by the task's key.
 */
@Component
public class FilesTaskProgressCallbackImpl implements FilesTaskProgressCallback {

	private static final Logger logger = LoggerFactory.getLogger(FilesTaskProgressCallbackImpl.class);

	@Autowired
	private TargetFilesComponent targetFilesComponent;

	@Autowired
	@Lazy
	private AgentPackageRecoveryService agentPackageRecoveryService;

	@Autowired
	@Lazy
	private EndpointDataCollectionService endpointDataCollectionService;

	@Override
	public void onFileTaskUpdated(EndpointFilesTask task) {
		if (task.isFailedToGetFile()) {
			logger.warn("Files task {} failed: {}", task, task.getFailureData());
			return;
		}
		File file = task.getFileGotFromVlink();
		if (file == null) {
			return;
		}
		FileTaskKeys.BaseKey key = task.getKey();
		switch (task.getAction()) {
		case GET_VAGENT_PACKAGE:
			agentPackageRecoveryService.storeVaiFile(file, (FileTaskKeys.VAgentPackageKey) key);
			break;
		case GET_VAGENT_CONFIG:
			agentPackageRecoveryService.storeConfig(file, (FileTaskKeys.VAgentConfigKey) key);
			break;
		case COLLECT_ENDPOINT_DATA:
			endpointDataCollectionService.mergeFileForEndpoint(file, key.getEndpointServerId());
			break;
		case LIST_FILES:
			try (InputStream listing = Files.newInputStream(file.toPath())) {
				targetFilesComponent.getServiceHandle().getOrCreateFilesListResultFor(key).reset(VlinkProtocol.VlinkFsEntry.parseFrom(listing));
			} catch (IOException e) {
				logger.error("Failed to read the files list of task {}", task, e);
			}
			break;
		case CONNECTOR_DATA_FILE:
			targetFilesComponent.getServiceHandle().getOrCreateFilesListResultFor(key)
					.storeDownloadedFileLocation(CFileDownloadUtils.connectorDataFileName(key.getEndpointServerId()), file);
			break;
		default:
			targetFilesComponent.getServiceHandle().getOrCreateFilesListResultFor(key).storeDownloadedFileLocation(task.getTargetPath(), file);
		}
	}
}
