/*
 * Persists one counter row per package name and agent in AGENT_PACKAGE_REVISION; the embedded
 * Agent's fields are stored as columns of the same row, and lastRevision is read and written
 * through plain accessors.
 */
package com.branovia.model;

import com.branovia.core.agents.entities.Agent;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The last revision number handed out for packages of one name and agent.
 */
@Entity
@Table(name = "AGENT_PACKAGE_REVISION")
@SequenceGenerator(name = "AGENT_PACKAGE_REVISION_SEQ", allocationSize = 1)
public class AgentPackageRevision extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * allocationSize 1 makes each insert fetch a single value from the sequence, with no blocks
	 * reserved ahead.
	 */
	@Id
	@GeneratedValue(generator = "AGENT_PACKAGE_REVISION_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "PACKAGE_NAME", nullable = false)
	private String packageName;

	@Embedded
	private Agent agent;

	/**
	 * A primitive int, so a new instance starts at 0 and the NOT NULL column never receives null.
	 */
	@Column(name = "LAST_REVISION", nullable = false)
	private int lastRevision;

	/**
	 * There is no setId; the id is set only by the generator when the entity is persisted.
	 */
	public Long getId() {
		return id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public int getLastRevision() {
		return lastRevision;
	}

	public void setLastRevision(int lastRevision) {
		this.lastRevision = lastRevision;
	}
}
