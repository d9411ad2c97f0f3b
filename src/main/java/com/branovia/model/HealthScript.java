/*
 * Maps a health test script row, building on BaseScript's fields. It adds a free-text comment, an
 * embedded agent description, the last update timestamp and the user who last changed it, the
 * target operating system stored as enum text, and the inverse list of package-to-script
 * associations.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.shared.VariableOsType;
import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@SuppressWarnings("serial")
@Entity
@Table(name = "HEALTH_TEST_SCRIPT")
public class HealthScript extends BaseScript implements RestIdentifiable {

	/**
	 * The inverse side is owned by the healthTestScript field of AgentPackageHealthScript.
	 * Changing only this list does not write any association rows.
	 */
	@OneToMany(mappedBy="healthTestScript")
	private List<AgentPackageHealthScript> agentPackageHealthScripts;

	@Column(name = "COMMENT")
	private String comment;

	/**
	 * The embedded agent's columns are stored in HEALTH_TEST_SCRIPT itself, not in a separate
	 * table.
	 */
	@Embedded
	private Agent agent;

	@Column(name = "UPDATE_DATE")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateDate;

	@ManyToOne
	@JoinColumn(name = "LAST_MODIFIER_ID")
	private AppUser user;
	
	/**
	 * The enum name is stored as text, so renaming a VariableOsType constant breaks rows that are
	 * already saved.
	 */
	@Column(name = "OS")
	@Enumerated(EnumType.STRING)
	private VariableOsType os;
	
	/**
	 * @see com.branovia.model.shared.rest.RestIdentifiable#toRestIdentifier()
	 */
	public String toRestIdentifier() {
		// Before the script is persisted, the id is null and this returns the text "null".
		return "" + this.getId();
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public AppUser getUser() {
		return user;
	}

	public void setUser(AppUser user) {
		this.user = user;
	}


	public VariableOsType getOs() {
		return os;
	}

	public void setOs(VariableOsType os) {
		this.os = os;
	}
	
	public List<AgentPackageHealthScript> getAgentPackageHealthScripts() {
		return agentPackageHealthScripts;
	}

	public void setAgentPackageHealthTestScripts(List<AgentPackageHealthScript> agentPackageHealthScripts) {
		this.agentPackageHealthScripts = agentPackageHealthScripts;
	}
}
