/*
 * Carries a compliance exception for output: references to its rule, endpoint, tool and
 * suppression, its type, severity and status, open and close times, whether it is fixable, and
 * details of the last failure and next attempt. Setters return the same object, so a caller can
 * build one in a single chain. Every field except resolution is stored as passed. Resolution is
 * taken as an enum but kept as a display string, so getResolution and setResolution work in
 * different types.
 */
package com.branovia.management.compliance.exceptions.dtos;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.rest.dtos.BaseDto;

public class ComplianceExceptionDto extends BaseDto<ComplianceExceptionDto> {
	private ComplianceExceptionSubDto.Rule rule;
	private ComplianceExceptionSubDto.Endpoint endpoint;
	private ComplianceExceptionSubDto.Tool tool;
	private ComplianceExceptionType type;
	private ComplianceSeverity severity;
	private ComplianceExceptionStatus status;
	/**
	 * Holds display text rather than the enum, and is filled only through the mapping in
	 * setResolution.
	 */
	private String resolution;
	private Long openDate;
	private Long closeDate;
	private ComplianceExceptionSubDto.Suppression suppression;
	/**
	 * Boxed fields like this one and the Long times below stay null when never set, unlike
	 * primitives.
	 */
	private Boolean fixable;
	private String failureDescription;
	private Long failureTime;
	private Long nextAttempt;
	
	public ComplianceExceptionSubDto.Rule getRule() {
		return rule;
	}
	public ComplianceExceptionDto setRule(ComplianceExceptionSubDto.Rule rule) {
		this.rule = rule;
		return this;
	}
	public ComplianceExceptionSubDto.Suppression getSuppression() {
		return suppression;
	}
	
	public ComplianceExceptionDto setSuppression(ComplianceExceptionSubDto.Suppression suppression) {
		this.suppression = suppression;
		return this;
	}
	public ComplianceExceptionSubDto.Endpoint getEndpoint() {
		return endpoint;
	}
	public ComplianceExceptionDto setEndpoint(ComplianceExceptionSubDto.Endpoint endpoint) {
		this.endpoint = endpoint;
		return this;
	}
	public ComplianceExceptionDto setTool(ComplianceExceptionSubDto.Tool tool) {
		this.tool = tool;
		return this;
	}
	public ComplianceExceptionSubDto.Tool getTool() {
		return tool;
	}
	public ComplianceExceptionType getType() {
		return type;
	}
	public ComplianceExceptionDto setType(ComplianceExceptionType type) {
		this.type = type;
		return this;
	}
	public ComplianceSeverity getSeverity() {
		return severity;
	}
	public ComplianceExceptionDto setSeverity(ComplianceSeverity severity) {
		this.severity = severity;
		return this;
	}
	public ComplianceExceptionStatus getStatus() {
		return status;
	}
	public ComplianceExceptionDto setStatus(ComplianceExceptionStatus status) {
		this.status = status;
		return this;
	}
	public String getResolution() {
		return resolution;
	}
	/**
	 * Translates the resolution enum into the text that getResolution returns. For example, FIXED
	 * becomes "Fixed (other)" and AUTOMATICALLY_RESOLVED becomes "Auto-fixed". Any constant
	 * without its own case falls back to its name() exactly as declared.
	 */
	public ComplianceExceptionDto setResolution(ComplianceExceptionResolution resolution) {
		// The null check comes first because a Java switch on a null enum throws
		// NullPointerException. A null argument instead clears the stored text.
		if (resolution != null) {
			switch(resolution){
				case AUTOMATICALLY_RESOLVED:
					this.resolution = "Auto-fixed";
					break;
				case FIXED:
					this.resolution = "Fixed (other)";
					break;
				case REMEDIATION_FAILED:
					this.resolution = "Auto-fix failed";
					break;
				// Covers every other constant, so adding a constant to the enum needs no change
				// here unless it should get its own label.
				default:
					this.resolution = resolution.name();
					break;	
			}
		} else {
			this.resolution =  null;
		}
		return this;
	}
	public Long getOpenDate() {
		return openDate;
	}
	public ComplianceExceptionDto setOpenDate(Long openDate) {
		this.openDate = openDate;
		return this;
	}
	public Long getCloseDate() {
		return closeDate;
	}
	public ComplianceExceptionDto setCloseDate(Long closeDate) {
		this.closeDate = closeDate;
		return this;
	}
	public Boolean getFixable() {
		return fixable;
	}
	public ComplianceExceptionDto setFixable(Boolean fixable) {
		this.fixable = fixable;
		return this;
	}
	public String getFailureDescription() {
		return failureDescription;
	}
	public ComplianceExceptionDto setFailureDescription(String failureDescription) {
		this.failureDescription = failureDescription;
		return this;
	}
	public Long getFailureTime() {
		return failureTime;
	}
	public ComplianceExceptionDto setFailureTime(Long failureTime) {
		this.failureTime = failureTime;
		return this;
	}
	public Long getNextAttempt() {
		return nextAttempt;
	}
	public ComplianceExceptionDto setNextAttempt(Long nextAttempt) {
		this.nextAttempt = nextAttempt;
		return this;
	}
}
