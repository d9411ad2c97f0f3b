/*
 * Carries a suppression id and an expiration time held as a Long; each setter returns this, so
 * calls can be chained.
 */
package com.branovia.management.compliance.suppression.entities;

public class ComplianceSuppressionBo {

	private Long exceptionId;
	private Long expirationDate;
	
	public Long getExceptionId() {
		return exceptionId;
	}
	public ComplianceSuppressionBo setExceptionId(Long exceptionId) {
		this.exceptionId = exceptionId;
		return this;
	}
	public Long getExpirationDate() {
		return expirationDate;
	}
	public ComplianceSuppressionBo setExpirationDate(Long expirationDate) {
		this.expirationDate = expirationDate;
		return this;
	}
	
	
}
