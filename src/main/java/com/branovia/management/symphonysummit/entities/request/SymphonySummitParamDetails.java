/*
 * Describes the change request range sent under objCM_ParamDetails: an instance name and the first
 * and last change request ids, all held as strings.
 */
package com.branovia.management.symphonysummit.entities.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SymphonySummitParamDetails {
	@JsonProperty("InstanceName")
	private String instanceName;

	/**
	 * Renaming this field is harmless, because only the annotation sets the wire key
	 * FrmChange_Request_Id.
	 */
	@JsonProperty("FrmChange_Request_Id")
	private String fromChangeRequestId;

	@JsonProperty("ToChange_Request_Id")
	private String toChangeRequestId;

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getInstanceName() {
		return this.instanceName;
	}

	public void setFromChangeRequestId(String fromChangeRequestId) {
		this.fromChangeRequestId = fromChangeRequestId;
	}

	public String getFromChangeRequestId() {
		return this.fromChangeRequestId;
	}

	public void setToChangeRequestId(String toChangeRequestId) {
		this.toChangeRequestId = toChangeRequestId;
	}

	public String getToChangeRequestId() {
		return this.toChangeRequestId;
	}
}
