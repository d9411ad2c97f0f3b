/*
 * A response whose OutputObject is left untyped, so Jackson fills it with whatever maps, lists or
 * scalar values the JSON holds.
 */
package com.branovia.management.symphonysummit.entities.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SymphonySummitGenericResponse  extends SymphonySummitResponse{
	@JsonProperty("OutputObject")
	private Object outputObject;

	public void setOutputObject(Object outputObject) {
		this.outputObject = outputObject;
	}

	public Object getOutputObject() {
		return outputObject;
	}
}
