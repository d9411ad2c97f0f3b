/*
 * Maps one row of the AGENT_EMAIL_ALERT table to the alert settings for a tool. It holds a
 * sequence-generated id, a required tool id, five required boolean flags that start as false, and
 * the time and user of the last change. Setters return the same instance, so a new row can be
 * filled in one chained expression before being handed to a persistence call.
 */
package com.branovia.management.agentalerts.entities;

import com.branovia.model.AppUser;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name="AGENT_EMAIL_ALERT")
@SequenceGenerator(name="AGENT_EMAIL_ALERT_SEQ", allocationSize=500)
public class AgentEmailAlert {

	@Id
	@GeneratedValue(generator="AGENT_EMAIL_ALERT_SEQ", strategy=GenerationType.SEQUENCE)
	private Long id;
	
	/**
	 * Declared non-null, so a row can't be stored without the tool it belongs to.
	 */
	@Column(name="TOOL_ID", nullable=false)
	private Long toolId;
	
	@Column(name="EMAIL_LIST")
	private String emailList;
	
	/**
	 * The Java default of false matches the non-null column, so an unset flag is stored as false
	 * rather than rejected.
	 */
	@Column(name="ERROR_ENABLED", nullable=false)
	private boolean errorEnabled = false;
	
	@Column(name="WARNING_ENABLED", nullable=false)
	private boolean warningEnabled = false;
	
	@Column(name="AUDIT_ENABLED", nullable=false)
	private boolean auditEnabled = false;
	
	@Column(name="INFO_ENABLED", nullable=false)
	private boolean infoEnabled = false;
	
	@Column(name="ENABLED", nullable=false)
	private boolean enabled = false;
	
	/**
	 * TIMESTAMP keeps both the date and the time of day; the column allows null.
	 */
	@Column(name="MODIFICATION_TIME")
	@Temporal(TemporalType.TIMESTAMP)
	private Date modificationTime;
	
	/**
	 * The user row is loaded together with the alert, joined through MODIFIED_BY_ID, so
	 * getModifiedBy returns a loaded user after the session closes.
	 */
	@OneToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="MODIFIED_BY_ID")
	private AppUser modifiedBy;

	public Long getId() {
		return id;
	}

	public AgentEmailAlert setId(Long id) {
		this.id = id;
		return this;
	}

	public Long getToolId() {
		return toolId;
	}

	public AgentEmailAlert setToolId(Long toolId) {
		this.toolId = toolId;
		return this;
	}

	public String getEmailList() {
		return emailList;
	}

	public AgentEmailAlert setEmailList(String emailList) {
		this.emailList = emailList;
		return this;
	}

	public boolean isErrorEnabled() {
		return errorEnabled;
	}

	public AgentEmailAlert setErrorEnabled(boolean errorEnabled) {
		this.errorEnabled = errorEnabled;
		return this;
	}

	public boolean isWarningEnabled() {
		return warningEnabled;
	}

	public AgentEmailAlert setWarningEnabled(boolean warningEnabled) {
		this.warningEnabled = warningEnabled;
		return this;
	}

	public boolean isAuditEnabled() {
		return auditEnabled;
	}

	public AgentEmailAlert setAuditEnabled(boolean auditEnabled) {
		this.auditEnabled = auditEnabled;
		return this;
	}

	public boolean isInfoEnabled() {
		return infoEnabled;
	}

	public AgentEmailAlert setInfoEnabled(boolean infoEnabled) {
		this.infoEnabled = infoEnabled;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public AgentEmailAlert setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public Date getModificationTime() {
		return modificationTime;
	}

	public AgentEmailAlert setModificationTime(Date modificationTime) {
		this.modificationTime = modificationTime;
		return this;
	}

	public AppUser getModifiedBy() {
		return modifiedBy;
	}

	public AgentEmailAlert setModifiedBy(AppUser modifiedBy) {
		this.modifiedBy = modifiedBy;
		return this;
	}
	
	
}
