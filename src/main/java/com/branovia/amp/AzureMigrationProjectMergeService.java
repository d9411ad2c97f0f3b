package com.branovia.amp;

public interface AzureMigrationProjectMergeService {

	/**
	 * Takes a primitive long, so a null workflow id cannot be passed.
	 */
	void mergeAmpVmsIntoEndpointServers(long workflowId);
}
