/*
 * Queries over stored Azure Migrate VMs: by project, by group, VMs with no endpoint server yet,
 * and endpoint/tag pairs still to be linked.
 */
package com.branovia.amp;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AzureMigrationVmRepository extends JpaRepository<AzureMigrationVm, Long> {

	Collection<AzureMigrationVm> findByProjectId(Long projectId);

	/**
	 * Picks VMs in the workflow whose vCenter UUID is no endpoint's instance UUID. LENGTH>0 keeps
	 * null and empty UUIDs out of the subquery, where a single NULL would make NOT IN match no
	 * rows.
	 */
	@Query("select vm from AzureMigrationVm vm where " +
			"  vm.vcenterUuid not in (select es.instanceUuid from EndpointServer es where LENGTH(es.instanceUuid)>0) " +
			" and vm.project.workflow.id=?1")
	Collection<AzureMigrationVm> findVmsToAdd(long workflowId);

	/**
	 * DISTINCT stops a VM that belongs to several of the given groups from appearing once per
	 * group.
	 */
	@Query("select distinct vm from AzureMigrationVm vm inner join vm.groups grp where grp.id in ?1")
	Collection<AzureMigrationVm> findByGroups(List<Long> groupIds);

	/**
	 * Pairs each VM group's AM tag, named "group/project", with the VM-type endpoint that shares
	 * the VM's UUID. A pair is kept only when the LEFT JOIN finds no existing endpoint-tag link,
	 * and rows are [endpoint id, tag id].
	 */
	@Query(value =
			" SELECT DISTINCT es.id as es_id, tag.id as tag_id " +
					" FROM AZURE_MIGRATION_PROJECT_VM_GROUP vmg " +
					"    JOIN AZURE_MIGRATION_PROJECT_VM vm on vm.id=vmg.vm_id " +
					"    JOIN AZURE_MIGRATION_PROJECT_GROUP grp on grp.id=vmg.group_id " +
					"    JOIN AZURE_MIGRATION_PROJECT project on project.id=grp.project_id " +
					"    JOIN TAG on tag.source='AM' and tag.name=CONCAT(grp.name, '/', project.name) " +
					"    JOIN ENDPOINT_SERVER es on es.instance_uuid=vm.vcenter_uuid and es.machine_type='VM' " +
					"    LEFT JOIN ENDPOINT_SERVER_TAG estag ON estag.endpoint_server_id=es.id AND estag.tag_id=tag.id " +
					" WHERE estag.endpoint_server_id IS NULL ",
			nativeQuery = true)
	Collection<Object[]> findMissingEndpointTags();
}
