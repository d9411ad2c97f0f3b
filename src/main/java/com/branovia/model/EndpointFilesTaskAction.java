/*
 * Names the operations an endpoint file task can perform.
 */
package com.branovia.model;

public enum EndpointFilesTaskAction {
    LIST_FILES,
    GET_FILE_CONTENT,
	CONNECTOR_DATA_FILE,
    GET_VAGENT_CONFIG,
	GET_VAGENT_PACKAGE,
	COLLECT_ENDPOINT_DATA,
}
