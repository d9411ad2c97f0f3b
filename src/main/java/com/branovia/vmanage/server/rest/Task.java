/*
 * Records one operation against a resource: its state, error data and start and end dates. The
 * four constants name the expected state values, but state is a plain String and setState accepts
 * any value. Setting the resource URL also registers it as the "resource" link on the Entity.
 */
package com.branovia.vmanage.server.rest;

import java.util.Date;

public class Task extends Entity {

	public static final String COMPLETED = "completed";
	public static final String FAILED = "failed";
	public static final String INPROGRESS = "inprogress";
	public static final String CANCELED = "canceled";

	private String resourceUrl; // resource the task is operating on
	private String state;
	private String errorData;
	private Date startDate;
	private Date endDate;

	/**
	 * The link is added before the field is stored, so every call to this setter reaches addLink,
	 * including calls with the same URL.
	 */
	public void setResourceUrl(String resourceUrl) {
		addLink("resource", resourceUrl);
		this.resourceUrl = resourceUrl;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public String getState() {
		return state;
	}

	public String getErrorData() {
		return errorData;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setErrorData(String errorData) {
		this.errorData = errorData;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

}
