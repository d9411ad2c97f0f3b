/*
 * Describes one file operation on an endpoint, built around a fixed key whose concrete type
 * decides the action. getAction maps each known key type to an action and throws for any other.
 * toString calls getAction, so both fail the same way. The remaining fields are mutable options
 * and results that the caller fills in through chaining setters, such as the file fetched or to
 * delete and whether fetching failed.
 */
package com.branovia.model;

import java.io.File;
import java.io.Serializable;

public class EndpointFilesTask implements Serializable {

	/**
	 * Set once in the constructor; getKey and getBaseKey both return it.
	 */
	private final FileTaskKeys.BaseKey baseKey;

	/**
	 * Fixed at 10 for every task; no setter changes it.
	 */
	private final int depth = 10;

	private boolean cleaningUp = false;

	private String fileNameToGetFromVLink;
	/**
	 * java.io.File is Serializable, so the fetched file reference travels with the task when it is
	 * serialized.
	 */
	private File fileGotFromVlink;

	private String fileToDeleteFromVlink;

	private boolean recursiveDownload = false;

	private boolean failedToGetFile = false;

	private String failureData;

	/**
	 * Boxed, so these options stay null until set, unlike the boolean flags that start false.
	 */
	private Long notOlderThenMin;
	private Boolean skipAgentsLog;

	private Long limitSizeMb;

	public EndpointFilesTask(final FileTaskKeys.BaseKey baseKey) {
		this.baseKey = baseKey;
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Only a FileTaskKey carries a path; for every other key, including FetchScriptOutputKey, this
	 * returns null.
	 */
	public String getTargetPath() {
		if ((baseKey instanceof FileTaskKeys.FileTaskKey)) {
			return ((FileTaskKeys.FileTaskKey) baseKey).getPath();
		}
		return null;
	}

	public String getFileNameToGetFromVLink() {
		return fileNameToGetFromVLink;
	}

	public EndpointFilesTask setFileNameToGetFromVLink(final String fileNameToGetFromVLink) {
		this.fileNameToGetFromVLink = fileNameToGetFromVLink;
		return this;
	}

	public File getFileGotFromVlink() {
		return fileGotFromVlink;
	}

	public EndpointFilesTask setFileGotFromVlink(final File fileGotFromVlink) {
		this.fileGotFromVlink = fileGotFromVlink;
		return this;
	}

	public String getFileToDeleteFromVlink() {
		return fileToDeleteFromVlink;
	}

	public EndpointFilesTask setFileToDeleteFromVlink(final String fileToDeleteFromVlink) {
		this.fileToDeleteFromVlink = fileToDeleteFromVlink;
		return this;
	}

	public EndpointFilesTaskAction getAction() {
		// Checks run in this order, so a key class matching several of these types would get the
		// first match. A null key matches no check and ends in the exception.
		if (baseKey instanceof FileTaskKeys.FileTaskKey || baseKey instanceof FileTaskKeys.FetchScriptOutputKey) {
			return EndpointFilesTaskAction.GET_FILE_CONTENT;
		}
		if (baseKey instanceof FileTaskKeys.EndpointTaskKey) {
			return EndpointFilesTaskAction.LIST_FILES;
		}
		if (baseKey instanceof FileTaskKeys.ConnectorDataKey) {
			return EndpointFilesTaskAction.CONNECTOR_DATA_FILE;
		}
		if (baseKey instanceof FileTaskKeys.VAgentConfigKey) {
			return EndpointFilesTaskAction.GET_VAGENT_CONFIG;
		}
		if (baseKey instanceof FileTaskKeys.VAgentPackageKey) {
			return EndpointFilesTaskAction.GET_VAGENT_PACKAGE;
		}
		if (baseKey instanceof FileTaskKeys.EndpointDataKey) {
			return EndpointFilesTaskAction.COLLECT_ENDPOINT_DATA;
		}
		throw new IllegalStateException();
	}

	@Override
	public String toString() {
		return "EndpointFilesTask (action=" + getAction() + ", fileNameToGetFromVLink=" + fileNameToGetFromVLink + ", fileToDeleteFromVlink=" + fileToDeleteFromVlink;
	}

	public FileTaskKeys.BaseKey getKey() {
		return baseKey;
	}

	public boolean isCleaningUp() {
		return cleaningUp;
	}

	public EndpointFilesTask setCleaningUp(final boolean cleaningUp) {
		this.cleaningUp = cleaningUp;
		return this;
	}

	public boolean isRecursiveDownload() {
		return recursiveDownload;
	}

	public EndpointFilesTask setRecursiveDownload(final boolean recursiveDownload) {
		this.recursiveDownload = recursiveDownload;
		return this;
	}

	public String getFailureData() {
		return failureData;
	}

	public EndpointFilesTask setFailureData(final String failureData) {
		this.failureData = failureData;
		return this;
	}

	public boolean isFailedToGetFile() {
		return failedToGetFile;
	}

	/**
	 * One-way: nothing here sets the flag back to false.
	 */
	public EndpointFilesTask setFailedToGetFile() {
		this.failedToGetFile = true;
		return this;
	}

	public FileTaskKeys.BaseKey getBaseKey() {
		return baseKey;
	}

	public Long getNotOlderThenMin() {
		return notOlderThenMin;
	}

	public EndpointFilesTask setNotOlderThenMin(final Long notOlderThenMin) {
		this.notOlderThenMin = notOlderThenMin;
		return this;
	}

	public Boolean getSkipAgentsLog() {
		return skipAgentsLog;
	}

	public EndpointFilesTask setSkipAgentsLog(final Boolean skipAgentsLog) {
		this.skipAgentsLog = skipAgentsLog;
		return this;
	}

	public Long getLimitSizeMb() {
		return limitSizeMb;
	}

	public EndpointFilesTask setLimitSizeMb(final Long limitSizeMb) {
		this.limitSizeMb = limitSizeMb;
		return this;
	}
}
