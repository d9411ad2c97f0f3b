package com.branovia.management.symphonysummit.entities.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What every Symphony Summit service answers besides its OutputObject: the error text (empty on
 * success) and the message, which names the change record created or updated.
 */
public class SymphonySummitResponse {
	@JsonProperty("Errors")
	private String errors;

	@JsonProperty("Message")
	private String message;

	public String getErrors() {
		return errors;
	}

	public void setErrors(String errors) {
		this.errors = errors;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
