/*
 * Persists one vAgent's state on an endpoint as a JPA entity. It links the embedded agent to its
 * endpoint server, its backend server and its agent package, and records its statuses, a status
 * message and a set of group names held in a separate collection table. Identity for equals and
 * hashCode comes only from the embedded agent, not from the database id. The config signature is
 * transient, so it lives only in memory and is lost when the entity is reloaded.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.AgentStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "ENDPOINT_VAGENT")
@SequenceGenerator(name = "ENDPOINT_TOOL_STATE_SEQ", allocationSize = 500)
public class EndpointVagent extends BaseEntity implements RestIdentifiable {
	
	private static final long serialVersionUID = 470676631848325153L;

	/**
	 * Ids come from the sequence generator declared on the class; with an allocation size of 500
	 * the provider can hand out ids in blocks, so stored ids need not be consecutive.
	 */
	@Id
	@GeneratedValue(generator = "ENDPOINT_TOOL_STATE_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;
	
	/**
	 * This field and the backend field both reference EndpointServer, but through separate join
	 * columns, so they can point to different servers.
	 */
	@ManyToOne
	@JoinColumn(name = "ENDPOINT_SERVER_ID")
	private EndpointServer endpointServer;
	
	@Embedded
	private Agent agent;
	
	@Column(name = "PACKAGE_FULL_NAME")
	private String agentPackageFullName;
	
	@ManyToOne
	@JoinColumn(name = "AGENT_PACKAGE_ID")
	private AgentPackage agentPackage;
	
	@Column(name = "TIMESTAMP")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	// actual status of the vAgent
	@Column(name = "ACTUAL_STATUS", nullable = false)
	@Enumerated(value = EnumType.STRING)
	private EndpointVagentStatus status;

	// agent status
	@Column(name = "AGENT_STATUS")
	@Enumerated(value = EnumType.STRING)
	private AgentStatus agentStatus;

	// agent status message
	@Column(name = "AGENT_STATUS_MESSAGE")
	private String agentStatusMessage;
	
	@Column(name = "AGENT_PACKAGE_UNQIUE_NAME")
	private String agentPackageUniqueName;
	
	@ManyToOne
	@JoinColumn(name = "BACKEND_ID")
	private EndpointServer backend;
	
	/**
	 * Group names are stored one row per name in ENDPOINT_VAGENT_GROUPS, keyed by
	 * ENDPOINT_VAGENT_ID; because it is a Set, duplicate names collapse into one.
	 */
	@ElementCollection
	@CollectionTable(name = "ENDPOINT_VAGENT_GROUPS", joinColumns = @JoinColumn(name = "ENDPOINT_VAGENT_ID"))
	@Column(name = "GROUP_NAME")
	private Set<String> groupNames;
	
	/**
	 * A primitive long, so a new entity starts at 0 rather than null.
	 */
	@Column(name = "TOOLS_OVERVIEW_LAST_UPDATED")
	private long toolsOverviewLastUpdated;
	
	/**
	 * Transient, so no column backs it and the value exists only for the lifetime of this object.
	 */
	@Transient
	private String configSignature;

	@Override
	public String toRestIdentifier() {
		// String concatenation turns the id into text, so an entity not yet persisted (null id)
		// yields "null".
		return "" + getId();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EndpointServer getEndpointServer() {
		return endpointServer;
	}

	public void setEndpointServer(EndpointServer endpointServer) {
		this.endpointServer = endpointServer;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public String getAgentPackageFullName() {
		return agentPackageFullName;
	}

	public void setAgentPackageFullName(String agentPackageFullName) {
		this.agentPackageFullName = agentPackageFullName;
	}

	public AgentPackage getAgentPackage() {
		return agentPackage;
	}

	public void setAgentPackage(AgentPackage agentPackage) {
		this.agentPackage = agentPackage;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public EndpointVagentStatus getStatus() {
		return status;
	}

	public void setStatus(EndpointVagentStatus status) {
		this.status = status;
	}

	public AgentStatus getAgentStatus() {
		return agentStatus;
	}

	public void setAgentStatus(AgentStatus agentStatus) {
		this.agentStatus = agentStatus;
	}

	public String getAgentStatusMessage() {
		return agentStatusMessage;
	}

	public void setAgentStatusMessage(String agentStatusMessage) {
		this.agentStatusMessage = agentStatusMessage;
	}

	public void setAgentPackageUniqueName(String pgkUName) {
		agentPackageUniqueName = pgkUName;
	}
	
	public String getAgentPackageUniqueName() {
		return this.agentPackageUniqueName;
	}
	
	public EndpointServer getBackend() {
		return backend;
	}

	public void setBackend(EndpointServer backend) {
		this.backend = backend;
	}

	public Set<String> getGroupNames() {
		// Lazily creates and stores an empty set, so callers never get null and can add names
		// directly to the returned set, which is the entity's own collection.
		if(null == groupNames) {
			groupNames = new HashSet<String>();
		}
		return groupNames;
	}
	
	public String getGroupNamesAsAString() {
		String ans = "";
		// Reads the field directly rather than through the getter, so a null or empty set returns
		// "" without creating a set; {"a","b"} gives "a,b" or "b,a", following the set's iteration
		// order.
		if(!CollectionUtils.isEmpty(groupNames)) {
			ans = StringUtils.join(groupNames, ",");
		}
		return ans;
	}

	public void setGroupNames(Set<String> groupNames) {
		this.groupNames = groupNames;
	}
	
	public long getToolsOverviewLastUpdated() {
		return toolsOverviewLastUpdated;
	}

	public void setToolsOverviewLastUpdated(long toolsOverviewLastUpdated) {
		this.toolsOverviewLastUpdated = toolsOverviewLastUpdated;
	}

	public String getConfigSignature() {
		return configSignature;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public EndpointVagent setConfigSignature(String configSignature) {
		this.configSignature = configSignature;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the agent feeds the hash, matching equals; with a null agent the result is 31*1+0 =
		// 31.
		result = prime * result + ((agent == null) ? 0 : agent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof rather than getClass, so a subclass instance with an equal agent also
		// compares equal.
		if (!(obj instanceof EndpointVagent))
			return false;
		EndpointVagent other = (EndpointVagent) obj;
		// Two vAgents are equal when their agents are equal or both null, whatever their ids,
		// servers or statuses.
		if (agent == null) {
			return !(other.agent != null);
		} else 
			return agent.equals(other.agent);
	}

	@Override
	public String toString() {
		return "EndpointVagent [id=" + id + ", Agent=" + getAgent() + ", Endpoint=" + getEndpointServer() + "]";
	}

}
