/*
 * Stores Azure Migrate data fetched for a workflow, one project at a time, inside one transaction.
 * For each project it finds or creates the stored project by workflow and Azure URL, then syncs
 * groups and then VMs. Stored rows whose ARM URL is absent from the received data are deleted, and
 * the rest are created or updated from the DTOs. VM-to-group links are rebuilt from each VM's
 * group URLs, which needs the groups saved first. Last, the workflow entity is evicted from the
 * shared JPA cache.
 */
package com.branovia.amp;

import com.branovia.azureclient.amp.AmpGroupDto;
import com.branovia.azureclient.amp.AmpGroupListDto;
import com.branovia.azureclient.amp.AmpMachineDto;
import com.branovia.azureclient.amp.AmpMachineListDto;
import com.branovia.azureclient.amp.AmpProjectDto;
import com.branovia.azureclient.amp.AmpRetrievedProjectData;
import com.branovia.azureclient.amp.OpInsightsWorkspaceDto;
import com.branovia.azureclient.amp.OpInsightsWorkspaceSharedKeysDto;
import com.branovia.management.securestrings.services.SecureStringService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AzureMigrationProjectStorageServiceImpl implements AzureMigrationProjectStorageService {

	private static final Logger logger = LoggerFactory.getLogger(AzureMigrationProjectStorageServiceImpl.class);

	@Autowired
	AzureMigrationProjectRepository projectRepository;
	@Autowired
	AzureMigrationWorkflowRepository workflowRepository;
	@Autowired
	AzureMigrationGroupRepository groupRepository;
	@Autowired
	AzureMigrationVmRepository vmRepository;
	@Autowired
	SecureStringService secureStringService;

	@PersistenceContext
	EntityManager entityManager;

	public AzureMigrationProjectStorageServiceImpl() {
	}

	@Override
	@Transactional
	@PermitAll
	public void merge(long workflowId, List<AmpRetrievedProjectData> projectData) {
		for (AmpRetrievedProjectData ampProjectData : projectData) {
			merge(workflowId, ampProjectData);
		}
		logger.debug("Finished storing received data for all AMP projects.");
		// This runs after all projects, so a later read of the workflow loads it from the database
		// instead of a cached copy taken before this merge.
		evictWorkflowFromCache(workflowId);
	}

	void merge(Long workflowId, AmpRetrievedProjectData projectData) {
		AzureMigrationProject storedProject = getOrCreateStoredProject(workflowId, projectData.project,
				projectData.workspace, projectData.workspaceKeys);
		logger.debug("Storing received data for project {}: VMs={}, groups={}", storedProject.getName(),
				projectData.machines.value.size(), projectData.groups.value.size());
		// Groups are synced before VMs because addNewGroupAssociations reads each group from the
		// repository by project id and ARM URL. New groups must therefore already be saved and
		// flushed.
		syncGroups(projectData.groups, storedProject);
		syncVms(projectData.machines, storedProject);
	}

	private AzureMigrationProject getOrCreateStoredProject(Long workflowId, AmpProjectDto projectDto,
			OpInsightsWorkspaceDto opsInsightsWorkspace, OpInsightsWorkspaceSharedKeysDto workspaceKeys) {
		// The DTO id is the project's Azure URL and serves, with the workflow, as its lookup key.
		Optional<AzureMigrationProject> optionalProject = projectRepository.findOneByWorkflowIdAndAzureUrl(workflowId,
				projectDto.id);
		AzureMigrationProject storedProject;
		if (optionalProject.isPresent()) {
			storedProject = optionalProject.get();
		} else {
			storedProject = new AzureMigrationProject();
			storedProject.setAzureUrl(projectDto.id);
			storedProject.setWorkflow(workflowRepository.getOne(workflowId));
		}
		storedProject.setName(projectDto.name);
		// The workspace key is kept as a secure string. The id and key are rewritten only when the
		// received primary shared key differs from the stored one, and left untouched when no
		// workspace was retrieved.
		if (opsInsightsWorkspace != null) {
			String storedWorkspaceKey = secureStringService.read(storedProject.getOmsWorkspaceKey());
			if (!Objects.equals(workspaceKeys.primarySharedKey, storedWorkspaceKey)) {
				storedProject.setOmsWorkspaceId(opsInsightsWorkspace.properties.customerId);
				storedProject.setOmsWorkspaceKey(secureStringService.secure(workspaceKeys.primarySharedKey));
			}
		}
		// Flushing here gives a new project its id before syncGroups and syncVms query rows by
		// project id.
		projectRepository.saveAndFlush(storedProject);
		return storedProject;
	}

	private void syncGroups(AmpGroupListDto groupDtos, AzureMigrationProject storedProject) {
		Collection<AzureMigrationGroup> storedGroupsList = groupRepository.findByProjectId(storedProject.getId());
		Map<String, AzureMigrationGroup> storedGroups = asMap(storedGroupsList, g -> g.getArmUrl());
		Map<String, AmpGroupDto> receivedGroups = asMap(groupDtos.value, g -> g.id);
		// Deletion uses the stored list, while addNewGroups uses the map built before deletion. A
		// deleted group is never looked up, because its URL is not among the received ones that
		// addNewGroups iterates.
		removeGoneGroups(storedGroupsList, receivedGroups);
		addNewGroups(groupDtos, storedProject, storedGroups);
	}

	private void removeGoneGroups(Collection<AzureMigrationGroup> storedGroups,
			Map<String, AmpGroupDto> receivedGroups) {
		List<AzureMigrationGroup> toDelete = new ArrayList<>();
		for (AzureMigrationGroup storedGroup : storedGroups) {
			if (!receivedGroups.containsKey(storedGroup.getArmUrl())) {
				toDelete.add(storedGroup);
				logger.debug("Will delete group: {}", storedGroup.getArmUrl());
			}
		}
		if (toDelete.size() > 0) {
			logger.info("Removing {} stored groups, e.g. {}", toDelete.size(), toDelete.iterator().next().getArmUrl());
		}
		// This runs even when the list is empty, and the flush sends pending changes to the
		// database before the saves below.
		groupRepository.deleteInBatch(toDelete);
		groupRepository.flush();
	}

	private void addNewGroups(AmpGroupListDto groupDtos, AzureMigrationProject storedProject,
			Map<String, AzureMigrationGroup> storedGroups) {
		List<AzureMigrationGroup> toSave = new ArrayList<>();
		for (AmpGroupDto groupDto : groupDtos.value) {
			// Every received group is saved, new or existing, so name and VM count are refreshed
			// on each run.
			toSave.add(getOrCreateStoredGroup(storedProject, storedGroups, groupDto));
		}
		groupRepository.saveAll(toSave);
		groupRepository.flush();
	}

	private AzureMigrationGroup getOrCreateStoredGroup(AzureMigrationProject storedProject,
			Map<String, AzureMigrationGroup> storedGroups, AmpGroupDto groupDto) {
		AzureMigrationGroup group = storedGroups.get(groupDto.id);
		if (group == null) {
			group = new AzureMigrationGroup();
			group.setArmUrl(groupDto.id);
			group.setProject(storedProject);
			storedProject.addGroup(group);
			logger.debug("Will add group to project {}: {}", storedProject.getName(), group.getArmUrl());
		}
		group.setName(groupDto.name);
		// The VM count is the length of the received machines array, e.g. three machine references
		// give 3.
		group.setVmCount((long) groupDto.properties.machines.length);
		return group;
	}

	private void syncVms(AmpMachineListDto vmDtos, AzureMigrationProject storedProject) {
		Collection<AzureMigrationVm> storedVmsList = vmRepository.findByProjectId(storedProject.getId());
		Map<String, AzureMigrationVm> storedVms = asMap(storedVmsList, g -> g.getArmUrl());
		Map<String, AmpMachineDto> receivedVms = asMap(vmDtos.value, g -> g.id);
		// The same delete-then-upsert pattern as groups, keyed by ARM URL.
		removeGoneVms(storedVmsList, receivedVms);
		addNewVms(vmDtos, storedProject, storedVms);
	}

	private void removeGoneVms(Collection<AzureMigrationVm> storedVmsList,
			Map<String, AmpMachineDto> receivedVms) {
		List<AzureMigrationVm> toDelete = new ArrayList<>();
		for (AzureMigrationVm storedVm : storedVmsList) {
			if (!receivedVms.containsKey(storedVm.getArmUrl())) {
				toDelete.add(storedVm);
			}
		}
		if (toDelete.size() > 0) {
			logger.info("Removing {} stored VMs, e.g. {}", toDelete.size(), toDelete.iterator().next().getArmUrl());
		}
		vmRepository.deleteInBatch(toDelete);
		vmRepository.flush();
	}

	private void addNewVms(AmpMachineListDto vmDtos, AzureMigrationProject storedProject,
			Map<String, AzureMigrationVm> storedVms) {
		List<AzureMigrationVm> toSave = new ArrayList<>();
		for (AmpMachineDto vmDto : vmDtos.value) {
			toSave.add(getOrCreateStoredVm(storedProject, storedVms, vmDto));
		}
		vmRepository.saveAll(toSave);
		vmRepository.flush();
	}

	private AzureMigrationVm getOrCreateStoredVm(AzureMigrationProject storedProject,
			Map<String, AzureMigrationVm> storedVms, AmpMachineDto vmDto) {
		// Existing VMs keep their id and are updated in place. New ones are linked to the project
		// on both sides before saving.
		AzureMigrationVm vm = storedVms.get(vmDto.id);
		if (vm == null) {
			vm = new AzureMigrationVm();
			vm.setArmUrl(vmDto.id);
			vm.setProject(storedProject);
			storedProject.addVm(vm);
			logger.debug("Will add VM to project {}: {}", storedProject.getName(), vm.getArmUrl());
		}
		vm.setName(vmDto.properties.displayName);
		vm.setOs(vmDto.properties.operatingSystem);
		vm.setVcenterName(vmDto.properties.datacenterManagementServer);
		vm.setDatacenterName(vmDto.properties.datacenterContainer);
		vm.setVcenterUuid(getVcenterUuid(vmDto));
		vm.setNetworkAdapters(vmDto.properties.networkAdapters);
		syncVmGroups(vm, vmDto);
		return vm;
	}

	/**
	 * Prefers datacenterMachineId and falls back to sourceMachineId when it is null or empty, e.g.
	 * "" and "abc" give "abc". Endpoint servers are later matched on this value.
	 */
	private static String getVcenterUuid(AmpMachineDto vmDto) {
		if (!StringUtils.isEmpty(vmDto.properties.datacenterMachineId)) {
			return vmDto.properties.datacenterMachineId;
		}
		return vmDto.properties.sourceMachineId;
	}

	private void syncVmGroups(AzureMigrationVm vm, AmpMachineDto vmDto) {
		deleteRemovedGroupAssociations(vm, vmDto);
		addNewGroupAssociations(vm, vmDto);
	}

	/**
	 * A new VM has no groups yet and only takes the add path. Links are compared by ARM URL
	 * against the received list, e.g. stored {A,B} with received [B,C] removes A.
	 */
	private void deleteRemovedGroupAssociations(AzureMigrationVm vm, AmpMachineDto vmDto) {
		if (vm.getGroups() == null) {
			return;
		}
		List<AzureMigrationGroup> toRemoveAssoc = new ArrayList<>();
		for (AzureMigrationGroup grp : vm.getGroups()) {
			if (!vmDto.properties.groups.contains(grp.getArmUrl())) {
				logger.debug("About to remove association: vm={}/{}, grp={}/{}", vm.getId(), vm.getName(), grp.getId(),
						grp.getName());
				toRemoveAssoc.add(grp);
			}
		}
		if (toRemoveAssoc.size() > 0) {
			logger.info("Removing {} group associations for VM {}, e.g. {}", toRemoveAssoc.size(), vmDto.id,
					toRemoveAssoc.iterator().next().getArmUrl());
		}
		vm.getGroups().removeAll(toRemoveAssoc);
	}

	/**
	 * Continuing the example, {B} left after removal with received [B,C] adds C. Each group is
	 * read by project id and URL, which relies on syncGroups having saved it.
	 */
	private void addNewGroupAssociations(AzureMigrationVm vm, AmpMachineDto vmDto) {
		Long projectId = vm.getProject().getId();
		for (String groupUrl : vmDto.properties.groups) {
			AzureMigrationGroup group = groupRepository.getByProjectIdAndArmUrl(projectId, groupUrl);
			if (!vm.hasAssociatedGroup(group)) {
				logger.debug("About to add association: vm={}/{}, grp={}/{}", vm.getId(), vm.getName(), group.getId(),
						group.getName());
				vm.associateGroup(group);
			}
		}
	}

	private void evictWorkflowFromCache(long workflowId) {
		// Without an entity manager there is no cache to evict, so the step is skipped.
		if (entityManager == null) {
			return;
		}
		entityManager.getEntityManagerFactory().getCache().evict(AzureMigrationWorkflow.class, workflowId);
	}

	/**
	 * Collectors.toMap throws IllegalStateException when two items share a key, so duplicate ARM
	 * URLs in stored or received data abort the merge.
	 */
	private <T> Map<String, T> asMap(Collection<T> items, Function<T, String> itemToKey) {
		return items.stream().collect(Collectors.toMap(itemToKey, Function.identity()));
	}
}
