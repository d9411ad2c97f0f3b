/*
 * Turns Azure Migrate data already stored for a workflow into endpoint servers, inside one
 * transaction. mergeAmpVmsIntoEndpointServers runs three steps in order. It creates any missing
 * AM-source tags, then creates an endpoint server for each stored VM whose vCenter UUID matches no
 * endpoint, then attaches the tags the repository reports as missing on existing endpoints. Tags
 * are named "group/project", the same form the VM repository's native query builds when it links
 * groups to tags.
 */
package com.branovia.amp;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.tags.services.TagReaderService;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.TagSource;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vmanage.server.service.EndpointServerComponent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AzureMigrationProjectMergeServiceImpl implements AzureMigrationProjectMergeService {

	private static final Logger logger = LoggerFactory.getLogger(AzureMigrationProjectMergeServiceImpl.class);

	@Autowired
	AzureMigrationVmRepository vmRepository;
	@Autowired
	AzureMigrationGroupRepository groupRepository;
	@Autowired
	@Qualifier("vsphereOsPropertiesNormalizer")
	OsPropertiesNormalizer osNormalizer;
	@Autowired
	EndpointServerComponent endpointServerComponent;
	@Autowired
	EndpointServerService endpointServerService;
	@Autowired
	AzureMigrationEndpointServerTagCreator tagCreator;
	@Autowired
	TagReaderService tagReaderService;
	@Autowired
    private BranoviaProperties branoviaProperties;
	
	public AzureMigrationProjectMergeServiceImpl() {
	}

	@Override
	@PermitAll
	@Transactional
	public void mergeAmpVmsIntoEndpointServers(long workflowId) {
		createMissingTags();
		addNewVmsWithTags(workflowId);
		addMissingTagsToExistingVms();
	}

	private void createMissingTags() {
		Collection<String> missingTagNames = groupRepository.findMissingTagNames(TagSource.AM);
		tagCreator.createMissingTags(missingTagNames);
	}

	private void addNewVmsWithTags(long workflowId) {
		Collection<AzureMigrationVm> vmsToAdd = vmRepository.findVmsToAdd(workflowId);
		String[] tagNames = getNeededTagNames(vmsToAdd);
		Map<String, Tag> tagIndex = tagCreator.getTagsIndex(tagNames);
		addVmsAndAttachTags(workflowId, vmsToAdd, tagIndex);
		logger.info("Done adding {} new endpoint servers from AMP {}", vmsToAdd.size(), workflowId);
	}

	/**
	 * Groups are deduplicated before naming, so a group shared by many VMs contributes one name.
	 * An empty VM collection gives an empty array.
	 */
	private String[] getNeededTagNames(Collection<AzureMigrationVm> vmsToAdd) {
		List<String> tagNames = vmsToAdd.stream()
				.flatMap(vm -> toGroupStream(vm))
				.distinct()
				.map(g -> toTagName(g))
				.collect(Collectors.toList());
		return tagNames.toArray(new String[tagNames.size()]);
	}

	private Stream<AzureMigrationGroup> toGroupStream(AzureMigrationVm vm) {
		return vm.getGroups().stream();
	}

	private String toTagName(AzureMigrationGroup group) {
		String projectName = group.getProject().getName();
		String groupName = group.getName();
		// Builds "group/project", e.g. group "web" in project "prod" gives "web/prod".
		// findMissingEndpointTags concatenates the same way with CONCAT, so the two must change
		// together.
		return String.format("%s/%s", groupName, projectName);
	}

	private void addVmsAndAttachTags(long workflowId, Collection<AzureMigrationVm> vmsToAdd, Map<String, Tag> tagIndex) {
		logger.info("Adding {} new endpoint servers from AMP {}", vmsToAdd.size(), workflowId);
		for (AzureMigrationVm vmToAdd : vmsToAdd) {
			addVmWithTags(vmToAdd, tagIndex);
		}
	}

	/**
	 * The stored vCenter UUID becomes the instance UUID that findVmsToAdd and
	 * findMissingEndpointTags match on. Status and power state are fixed at UNKNOWN and ON, and
	 * the raw OS string feeds all three normalizer calls.
	 */
	private void addVmWithTags(AzureMigrationVm vm, Map<String, Tag> tagIndex) {
		EndpointServer endpoint = new EndpointServer();
		endpoint.setInstanceUuid(vm.getVcenterUuid());
		endpoint.setType(MachineType.VM);
		endpoint.setStatus(EndpointServerStatus.UNKNOWN);
		endpoint.setPowerState(EndpointServerPowerState.ON);
		endpoint.setName(vm.getName());
		endpoint.setGuestOSFullName(vm.getOs());
		endpoint.setDataCenterName(vm.getDatacenterName());
		endpoint.setOsArchitecture(osNormalizer.normalizeArchitecture(vm.getOs()));
		endpoint.setOsFamily(osNormalizer.normalizeFamily(vm.getOs()));
		endpoint.setOsName(osNormalizer.normalizeName(vm.getOs()));
		for (AzureMigrationGroup group : vm.getGroups()) {
			Tag tag = tagIndex.get(toTagName(group));
			// A group whose tag name is absent from the index is skipped rather than failing.
			// findMissingEndpointTags can report the pair later once such a tag exists.
			if (tag != null) {
				endpoint.getTags().add(tag);
			}
		}
		if (branoviaProperties.getLogTagsChangesEnabled()) {
			logger.info(EndpointServer.getTagLogString("AzureMigrationProjectMergeServiceImpl.addVmWithTags", endpoint, null));
		}

		endpoint.setIps(vm.getIpAddresses());
		// The tags are attached before this call, so the endpoint is created with them in place
		// instead of being updated afterwards.
		endpointServerComponent.createWithoutPermissionCheck(endpoint);
	}

	private void addMissingTagsToExistingVms() {
		Collection<Object[]> missingEndpointTags = vmRepository.findMissingEndpointTags();
		for (Object[] missingEndpointTag : missingEndpointTags) {
			// Each native row is [endpoint id, tag id]. The values are cast through Number because
			// the numeric type a driver returns for an id column can vary.
			Long endpointId = ((Number) missingEndpointTag[0]).longValue();
			Long tagId = ((Number) missingEndpointTag[1]).longValue();
			EndpointServer endpointServer = endpointServerService.readNotSecured(endpointId);
			Tag tag = tagReaderService.readById(tagId);
			// The copy is taken before attachTag so the change log can show the tags as they were.
			List<Tag> oldTags = new LinkedList<Tag>(endpointServer.getTags());
			endpointServer.attachTag(tag);
			if (branoviaProperties.getLogTagsChangesEnabled()) {
				logger.info(
						EndpointServer.getTagLogString("AzureMigrationProjectMergeServiceImpl.addMissingTagsToExistingVms", endpointServer, oldTags));
			}
			endpointServerService.update(endpointServer);
		}
	}
}
