/*
 * Response shape of one compliance suppression. It holds the ID, the rule, endpoint and
 * suppressing user as nested id-and-name objects, and the suppression and expiration times as
 * epoch-millisecond Longs filled in by ComplianceSuppressionConverter. Every setter returns this,
 * so the converter builds an instance in one chained expression.
 */
package com.branovia.management.compliance.suppression.dtos;

public class ComplianceSuppressionDto {

	private Long id;

	private ComplianceSuppressionSubDto.Rule rule;

	private ComplianceSuppressionSubDto.Endpoint endpoint;

	/**
	 * The user recorded as suppressor on the entity; null when the entity has none.
	 */
	private ComplianceSuppressionSubDto.User suppressor;

	private Long suppressionDate;

	/**
	 * Null when the entity has no expiration date.
	 */
	private Long expirationDate;

	public Long getId() {
		return id;
	}

	public ComplianceSuppressionDto setId(Long id) {
		this.id = id;
		return this;
	}

	public ComplianceSuppressionSubDto.Rule getRule() {
		return rule;
	}

	public ComplianceSuppressionDto setRule(ComplianceSuppressionSubDto.Rule rule) {
		this.rule = rule;
		return this;
	}

	public ComplianceSuppressionSubDto.Endpoint getEndpoint() {
		return endpoint;
	}

	public ComplianceSuppressionDto setEndpoint(ComplianceSuppressionSubDto.Endpoint endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public ComplianceSuppressionSubDto.User getSuppressor() {
		return suppressor;
	}

	public ComplianceSuppressionDto setSuppressor(ComplianceSuppressionSubDto.User suppressor) {
		this.suppressor = suppressor;
		return this;
	}

	public Long getSuppressionDate() {
		return suppressionDate;
	}

	public ComplianceSuppressionDto setSuppressionDate(Long suppressionDate) {
		this.suppressionDate = suppressionDate;
		return this;
	}

	public Long getExpirationDate() {
		return expirationDate;
	}

	public ComplianceSuppressionDto setExpirationDate(Long expirationDate) {
		this.expirationDate = expirationDate;
		return this;
	}
}
