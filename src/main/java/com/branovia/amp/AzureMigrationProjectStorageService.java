/*
 * Contract for storing projects retrieved from Azure Migrate under a workflow.
 */
package com.branovia.amp;

import com.branovia.azureclient.amp.AmpRetrievedProjectData;

import java.util.List;

public interface AzureMigrationProjectStorageService {

	void merge(long workflowId, List<AmpRetrievedProjectData> projectData);

}
