/*
 * Holds one comment on a compliance exception (author, creation time and message), with setters
 * that return this so calls can be chained.
 */
package com.branovia.management.compliance.exceptions.dtos;

import com.branovia.rest.dtos.BaseDto;

public class ComplianceExceptionCommentDto extends BaseDto<ComplianceExceptionCommentDto> {
	private ComplianceExceptionSubDto.User author;
	private Long createDate;
	private String message;
	
	public ComplianceExceptionSubDto.User getAuthor() {
		return author;
	}
	public ComplianceExceptionCommentDto setAuthor(ComplianceExceptionSubDto.User author) {
		this.author = author;
		return this;
	}
	public Long getCreateDate() {
		return createDate;
	}
	/**
	 * This takes a primitive long, so createDate can't be cleared to null through this setter.
	 * Passing a null Long would throw when it is unboxed.
	 */
	public ComplianceExceptionCommentDto setCreateDate(long createDate) {
		this.createDate = createDate;
		return this;
	}
	public String getMessage() {
		return message;
	}
	public ComplianceExceptionCommentDto setMessage(String message) {
		this.message = message;
		return this;
	}
}
