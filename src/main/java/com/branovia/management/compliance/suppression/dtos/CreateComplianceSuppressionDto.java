/*
 * One entry of the creation request: the compliance exception to suppress and an expiration, which
 * ComplianceSuppressionConverter.toBo copies unchanged. Setters return this for chaining.
 */
package com.branovia.management.compliance.suppression.dtos;

public class CreateComplianceSuppressionDto {

	private Long exceptionId;

	private Long expirationDate;

	public Long getExceptionId() {
		return exceptionId;
	}

	public CreateComplianceSuppressionDto setExceptionId(Long exceptionId) {
		this.exceptionId = exceptionId;
		return this;
	}

	public Long getExpirationDate() {
		return expirationDate;
	}

	public CreateComplianceSuppressionDto setExpirationDate(Long expirationDate) {
		this.expirationDate = expirationDate;
		return this;
	}
}
