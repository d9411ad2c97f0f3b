/*
 * Carries one tool's email alert settings as JSON: a recipient list string, four per-level flags,
 * a master enabled flag and details of the last change. Jackson leaves out null fields when
 * writing and skips unknown properties when reading. Setters return the same instance, so calls
 * can be chained.
 */
package com.branovia.management.agentalerts.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_NULL drops only null references such as id or emailList; the primitive boolean flags are
 * always written, false included.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class AgentEmailAlertDto {

	private Long id;
	
	private Long toolId;
	
	private String emailList;
	
	private boolean errorEnabled;
	
	private boolean warningEnabled;
	
	private boolean auditEnabled;
	
	private boolean infoEnabled;
	
	private boolean enabled;
	
	/**
	 * Kept as a plain Long here, unlike the entity's Date, so it serializes as a JSON number.
	 */
	private Long modificationTime;
	
	private String modifiedBy;

	public Long getId() {
		return id;
	}

	/**
	 * Each setter returns this, so new AgentEmailAlertDto().setToolId(7L).setEnabled(true) builds
	 * a filled object in one expression.
	 */
	public AgentEmailAlertDto setId(Long id) {
		this.id = id;
		return this;
	}

	public Long getToolId() {
		return toolId;
	}

	public AgentEmailAlertDto setToolId(Long toolId) {
		this.toolId = toolId;
		return this;
	}

	public String getEmailList() {
		return emailList;
	}

	public AgentEmailAlertDto setEmailList(String emailList) {
		this.emailList = emailList;
		return this;
	}

	public boolean isErrorEnabled() {
		return errorEnabled;
	}

	public AgentEmailAlertDto setErrorEnabled(boolean errorEnabled) {
		this.errorEnabled = errorEnabled;
		return this;
	}

	public boolean isWarningEnabled() {
		return warningEnabled;
	}

	public AgentEmailAlertDto setWarningEnabled(boolean warningEnabled) {
		this.warningEnabled = warningEnabled;
		return this;
	}

	public boolean isAuditEnabled() {
		return auditEnabled;
	}

	public AgentEmailAlertDto setAuditEnabled(boolean auditEnabled) {
		this.auditEnabled = auditEnabled;
		return this;
	}

	public boolean isInfoEnabled() {
		return infoEnabled;
	}

	public AgentEmailAlertDto setInfoEnabled(boolean infoEnabled) {
		this.infoEnabled = infoEnabled;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public AgentEmailAlertDto setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public Long getModificationTime() {
		return modificationTime;
	}

	public AgentEmailAlertDto setModificationTime(Long modificationTime) {
		this.modificationTime = modificationTime;
		return this;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public AgentEmailAlertDto setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
		return this;
	}
	
	
}
