/*
 * Data transfer object describing a management service: its name and revision, the management tool
 * and backend it is tied to, orchestration settings, and a list of key/value variables. Each
 * setter returns the same instance, so a full object can be filled in one chained expression. The
 * class hooks into BaseDto by passing its own type as the type parameter.
 */
package com.branovia.core.agentpackages.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branovia.management.dtos.OrchestrationScriptDto;
import com.branovia.rest.dtos.BaseDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson skips incoming JSON properties that have no matching field instead of failing, so
 * clients may send extra fields without breaking deserialisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagementServiceDto extends BaseDto<ManagementServiceDto>
{
	private String name;
	private Long managementToolId;
	private String managementToolVersion;
	private String revision;
	/**
	 * deployedOn and lastUpdated are boxed Longs, so null means "not set"; this class fixes no
	 * unit or range for them.
	 */
	private Long deployedOn;
	private Long lastUpdated;
	private String imageSrc;
	private String comment;
	/**
	 * backendId and backendName are stored separately, and nothing here keeps them consistent with
	 * each other.
	 */
	private Long backendId;
	private String backendName;
	private OrchestrationScriptDto orchestrationScript;
	private String backendPolicyGroup;
	/**
	 * Boxed like the other numeric fields, so a missing delay stays distinct from a delay of zero.
	 */
	private Long orchestrationDelaySec;

	private String orchestrationDescription;

	/**
	 * Starts as an empty mutable list, so a new object serialises with an empty array and callers
	 * can add to it right away.
	 */
	private List<ManagementServicePropertyDto> variables = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public ManagementServiceDto setName(String name)
	{
		this.name = name;
		return this;
	}

	public String getRevision()
	{
		return revision;
	}

	public ManagementServiceDto setRevision(String revision)
	{
		this.revision = revision;
		return this;
	}

	public String getImageSrc()
	{
		return imageSrc;
	}

	public ManagementServiceDto setImageSrc(String imageSrc)
	{
		this.imageSrc = imageSrc;
		return this;
	}

	public Long getManagementToolId()
	{
		return managementToolId;
	}

	public ManagementServiceDto setManagementToolId(Long managementToolId)
	{
		this.managementToolId = managementToolId;
		return this;
	}

	public String getManagementToolVersion()
	{
		return managementToolVersion;
	}

	public ManagementServiceDto setManagementToolVersion(String managementToolVersion)
	{
		this.managementToolVersion = managementToolVersion;
		return this;
	}

	public Long getDeployedOn()
	{
		return deployedOn;
	}

	public ManagementServiceDto setDeployedOn(Long deployedOn)
	{
		this.deployedOn = deployedOn;
		return this;
	}

	public Long getLastUpdated()
	{
		return lastUpdated;
	}

	public ManagementServiceDto setLastUpdated(Long lastUpdated)
	{
		this.lastUpdated = lastUpdated;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ManagementServiceDto setComment(String comment)
	{
		this.comment = comment;
		return this;
	}

	public List<ManagementServicePropertyDto> getVariables()
	{
		// Returns the live list rather than a copy, so anything a caller adds or removes changes
		// this object.
		return variables;
	}

	public ManagementServiceDto setVariables(List<ManagementServicePropertyDto> variables)
	{
		// Replaces the list reference outright; passing null leaves the field null instead of
		// empty.
		this.variables = variables;
		return this;
	}

	public Long getBackendId()
	{
		return backendId;
	}

	public ManagementServiceDto setBackendId(Long backendId)
	{
		this.backendId = backendId;
		return this;
	}

	public OrchestrationScriptDto getOrchestrationScript()
	{
		return orchestrationScript;
	}

	public ManagementServiceDto setOrchestrationScript(OrchestrationScriptDto orchestrationScript)
	{
		this.orchestrationScript = orchestrationScript;
		return this;
	}

	public String getBackendPolicyGroup()
	{
		return backendPolicyGroup;
	}

	public ManagementServiceDto setBackendPolicyGroup(String backendPolicyGroup)
	{
		this.backendPolicyGroup = backendPolicyGroup;
		return this;
	}

	public Long getOrchestrationDelaySec()
	{
		return orchestrationDelaySec;
	}

	public ManagementServiceDto setOrchestrationDelaySec(Long orchestrationDelaySec)
	{
		this.orchestrationDelaySec = orchestrationDelaySec;
		return this;
	}

	public String getOrchestrationDescription()
	{
		return orchestrationDescription;
	}

	public ManagementServiceDto setOrchestrationDescription(String orchestrationDescription)
	{
		this.orchestrationDescription = orchestrationDescription;
		return this;
	}

	public String getBackendName()
	{
		return backendName;
	}

	public ManagementServiceDto setBackendName(String backendName)
	{
		this.backendName = backendName;
		return this;
	}
}
