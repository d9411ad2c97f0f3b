/*
 * Looks up stored Azure Migrate projects by workflow, or a single one by its workflow and Azure
 * URL.
 */
package com.branovia.amp;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AzureMigrationProjectRepository extends JpaRepository<AzureMigrationProject, Long> {
	Collection<AzureMigrationProject> findByWorkflowId(Long wfId);
	Optional<AzureMigrationProject> findOneByWorkflowIdAndAzureUrl(Long wfId, String azureUrl);
}
