/*
 * Persists one discovery file record: its text in a separately stored LongText row, an optional
 * version label, and the non-null creating user and creation time. Each setter returns the entity
 * itself, so a new record can be built in one chained expression before it is saved.
 */
package com.branovia.management.agents.discovery.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.LongText;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "AGENT_DISCOVERY_FILES")
@SequenceGenerator(name = "AGENT_DISCOVERY_FILES_SEQ", allocationSize = 500)
public class AgentDiscoveryFile extends BaseEntity {

	/**
	 * Ids come from the sequence in blocks of 500, so saved ids need not be consecutive. With no
	 * setter, the id stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(generator="AGENT_DISCOVERY_FILES_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

    /**
     * Cascade ALL saves and deletes the LongText together with this row. Lazy fetching means the
     * text is loaded only when first accessed.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name="CONTENT_ID", nullable = false)
	private LongText content;

	@Column(name = "VERSION")
	private String version;

	@ManyToOne
	@JoinColumn(name = "CREATED_BY", nullable = false)
	private AppUser createdBy;

	/**
	 * Stored with full date and time precision. It is never filled in automatically, so the caller
	 * must set it before saving.
	 */
	@Column(name = "CREATED_ON", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdOn;

	public Long getId() {
		return id;
	}


    public LongText getContent() {
        return content;
    }

    public AgentDiscoveryFile setContent(LongText content) {
        this.content = content;
        return this;
    }

    public String getVersion() {
		return version;
	}

	public AgentDiscoveryFile setVersion(String version) {
		this.version = version;
		return this;
	}

	public AppUser getCreatedBy() {
		return createdBy;
	}

	public AgentDiscoveryFile setCreatedBy(AppUser createdBy) {
		this.createdBy = createdBy;
		return this;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public AgentDiscoveryFile setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
		return this;
	}
}
