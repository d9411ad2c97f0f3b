/*
 * Caches a vLink file-system listing together with the time it was last set, plus a map from path
 * to a locally downloaded copy. The object owns those local files: storing a new download for a
 * path deletes the previous file, and a reset deletes them all and empties the map.
 */
package com.branovia.model;

import com.branovia.vlink.VlinkProtocol;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesInfo {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private VlinkProtocol.VlinkFsEntry filesList;
	private Map<String, File> downloadedFilesByPath = new HashMap<>();
	private Date refreshDate;
	
	public VlinkProtocol.VlinkFsEntry getFilesList() {
		return filesList;
	}

	public Date getRefreshDate() {
		return refreshDate;
	}
	
	public boolean hasDownloadedFile(String path) {
		return downloadedFilesByPath.containsKey(path);
	}
	
	public File getDownloadedFileIfAvailable(String path) {
		return downloadedFilesByPath.get(path);
	}
	
	public void storeDownloadedFileLocation(String path, File downloadedFile) {
		// Reads the old file before the put, so it can be deleted once the new location is stored.
		File overriddenFile = downloadedFilesByPath.get(path);
		downloadedFilesByPath.put(path, downloadedFile);
		deletePhyicalFile(overriddenFile);
	}
	
	public void reset(VlinkProtocol.VlinkFsEntry filesList) {
		this.filesList = filesList;
		this.refreshDate = new Date();
		clearAllOverridenFiles();
	}

	private void clearAllOverridenFiles() {
		for(Map.Entry<String, File> file : downloadedFilesByPath.entrySet()) {
			deletePhyicalFile(file.getValue());
		}
		downloadedFilesByPath.clear();
	}

	private void deletePhyicalFile(File overriddenFile) {
		if(overriddenFile != null) {
			// A failed delete is only logged at debug level, noting whether the file still exists;
			// nothing is thrown.
			if(!overriddenFile.delete()) {
				if(logger.isDebugEnabled()) {
					String existsMessage = overriddenFile.exists() ? "though it exists" : "as it doesn't exist";
					logger.debug("Failed to delete temp file '{}', {}", overriddenFile.getAbsoluteFile(), existsMessage);
				}
			}
			
		}
	}
	
}
