/*
 * Contract for turning agent packages into management-service DTOs and back. The first overload
 * takes lookup maps and an includeBackend flag, and the others take the tool and backend ids
 * directly. The remaining helpers convert between a single array-text string and string lists or
 * text entries, and copy a package's property list.
 */
package com.branovia.core.agentpackages.controllers;

import com.branovia.core.agentpackages.dtos.ManagementServiceDto;
import com.branovia.core.agents.dtos.TextEntry;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ManagementServiceConverter
{
	ManagementServiceDto toDto(AgentPackage agentPackage, Map<String, Long> managementToolIdsByName, Map<Long, Long> agentPackagesBackendsIdsByManagementToolId, Boolean includeBackend);

	ManagementServiceDto toDto(AgentPackage agentPackage, Long managementToolId);

	ManagementServiceDto toDto(AgentPackage agentPackage, Long managementToolId, Long backendId, Boolean includeBackend);

	AgentPackage toEntity(ManagementServiceDto managementServiceDto);

	/**
	 * arrayTextToStringList and stringCollectionToArrayText form a pair that moves a string
	 * collection into one stored string and back.
	 */
	Collection<TextEntry> arrayTextValuesToTextEntries(String arrayTextValues);

	List<String> arrayTextToStringList(String arrayText);

	String stringCollectionToArrayText(Collection<String> managedServicePropertiesSupportedPlatforms);

	List<AgentPackageProperty> copyPropertiesAndResolveMockPasswords(AgentPackage agentPackage, AgentPackage agentPackageCopy);

	List<AgentPackageProperty> copyAgentPackageProperties(List<AgentPackageProperty> agentPackageProperties);
}
