package com.branovia.amp;

public interface AzureMigrationProjectMergeService {

	/**
	 * Takes a primitive long, so a null project id cannot be passed.
	 */
	void mergeAmpVmsIntoEndpointServers(long projectId);
}
