/*
 * Persists an agent found on an endpoint server: the embedded agent data, its status, when it was
 * last discovered, a tools overview timestamp, and its observed properties. The properties are
 * owned by this record, loaded with it, and saved or deleted along with it. Identity for equals
 * and hashCode comes only from the embedded agent, so the id and server do not take part.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "ENDPOINT_NATIVE_AGENT")
@SequenceGenerator(name = "ENDPOINT_NATIVE_AGENT_SEQ", allocationSize = 500)
public class EndpointNativeAgent extends BaseEntity implements RestIdentifiable {

	private static final long serialVersionUID = -7298344234762537858L;

	@Id
	@GeneratedValue(generator = "ENDPOINT_NATIVE_AGENT_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@ManyToOne
	@JoinColumn(name = "ENDPOINT_SERVER_ID")
	private EndpointServer endpointServer;

	@Embedded
	private Agent agent;

	/**
	 * The column rejects null, so a status must be set before the record is saved.
	 */
	@Column(name = "ACTUAL_STATUS", nullable = false)
	@Enumerated(EnumType.STRING)
	private EndpointVagentStatus status;

	@Column(name = "LAST_DISCOVERED")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastDiscovered;

	/**
	 * Primitive, so a new record reads 0 until set.
	 */
	@Column(name = "TOOLS_OVERVIEW_LAST_UPDATED")
	private long toolsOverviewLastUpdated;

	/**
	 * Cascading all operations with orphan removal means that removing a property from this list
	 * deletes its row on flush; eager fetch loads the list with every agent record.
	 */
	@OneToMany(mappedBy = "endpointNativeAgent", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private List<ObservedAgentProperty> observedProperties;

	public String toRestIdentifier() {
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

	public Date getLastDiscovered() {
		return lastDiscovered;
	}

	public void setLastDiscovered(Date timestamp) {
		this.lastDiscovered = timestamp;
	}

	public EndpointVagentStatus getStatus() {
		return status;
	}

	public void setStatus(EndpointVagentStatus status) {
		this.status = status;
	}

	public long getToolsOverviewLastUpdated() {
		return toolsOverviewLastUpdated;
	}

	public void setToolsOverviewLastUpdated(long toolsOverviewLastUpdated) {
		this.toolsOverviewLastUpdated = toolsOverviewLastUpdated;
	}

	public List<ObservedAgentProperty> getObservedProperties() {
		return observedProperties;
	}

	public void setObservedProperties(final List<ObservedAgentProperty> observedProperties) {
		this.observedProperties = observedProperties;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: with a null agent the hash is 31 * 1 + 0 = 31; otherwise it follows
		// Agent.hashCode, matching equals.
		result = prime * result + ((agent == null) ? 0 : agent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof EndpointNativeAgent))
			return false;
		EndpointNativeAgent other = (EndpointNativeAgent) obj;
		// Two records are equal when both agents are null or Agent.equals holds, whatever their
		// ids or servers.
		if (agent == null) {
			if (other.agent != null)
				return false;
		} else if (!agent.equals(other.agent))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Includes the server's own toString text for the Endpoint part.
		return "EndpointNativeAgent [id=" + id + ", Agent=" + getAgent() + ", Endpoint=" + getEndpointServer() + "]";
	}

}
