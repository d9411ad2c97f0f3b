/*
 * Describes one log entry for query results and serves as the base of AgentTaskLogEntryDto. Most
 * fields are bound by DtoQueryField to JPA paths matching their names, except vCenter, which reads
 * vcenter. Every setter returns this, so a chain such as new
 * LogEntryDto().setMessage(m).setLevel(l) builds an entry in one expression.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.shared.LogLevel;
import com.branovia.queryengine.annotations.DtoQueryField;

import java.util.Date;

public class LogEntryDto extends Entity {

	/**
	 * Unlike every other field here, id carries no DtoQueryField and is set through setId.
	 */
	private Long id;
	
	@DtoQueryField(jpaFieldName = "level")
	private LogLevel level;
	@DtoQueryField(jpaFieldName = "vmName")
	private String vmName;
	@DtoQueryField(jpaFieldName = "vmUuid")
	private String vmUuid;
	@DtoQueryField(jpaFieldName = "vcenter")
	private String vCenter;
	@DtoQueryField(jpaFieldName = "coreServerId")
	private String coreServerId;
	@DtoQueryField(jpaFieldName = "message")
	private String message;
	@DtoQueryField(jpaFieldName = "details")
	private String details;
	/**
	 * createDate and timestamp are separate Date fields, each with its own path.
	 */
	@DtoQueryField(jpaFieldName = "createDate")
	private Date createDate;
	@DtoQueryField(jpaFieldName = "timestamp")
	private Date timestamp;
	@DtoQueryField(jpaFieldName = "user")
	private String user;
	
	public Long getId() {
		return id;
	}

	public LogEntryDto setId(Long id) {
		this.id = id;
		return this;
	}	
	
	public String getVmName() {
		return vmName;
	}

	public LogEntryDto setVmName(String vmName) {
		this.vmName = vmName;
		return this;
	}

	public String getVmUuid() {
		return vmUuid;
	}

	public LogEntryDto setVmUuid(String vmUuid) {
		this.vmUuid = vmUuid;
		return this;
	}

	/**
	 * The accessors keep the lowercase v of vCenter, giving getvCenter and setvCenter rather than
	 * getVCenter.
	 */
	public String getvCenter() {
		return vCenter;
	}

	public LogEntryDto setvCenter(String vCenter) {
		this.vCenter = vCenter;
		return this;
	}

	public String getCoreServerId() {
		return coreServerId;
	}

	public LogEntryDto setCoreServerId(String coreServerId) {
		this.coreServerId = coreServerId;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public LogEntryDto setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getDetails() {
		return details;
	}

	public LogEntryDto setDetails(String details) {
		this.details = details;
		return this;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public LogEntryDto setCreateDate(Date createDate) {
		this.createDate = createDate;
		return this;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public LogEntryDto setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
		return this;
	}	
	
	public String getUser() {
		return user;
	}

	public LogEntryDto setUser(String user) {
		this.user = user;
		return this;
	}	

	/**
	 * Setters are declared to return LogEntryDto, so in a subclass a chain continues as a
	 * LogEntryDto unless it is cast.
	 */
	public LogEntryDto setLevel(LogLevel level) {
		this.level = level;
		return this;
	}

	public LogLevel getLevel() {
		return level;
	}

}
