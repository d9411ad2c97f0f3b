/*
 * Carries one refresh notification through the event service: a RefreshEventType and, optionally,
 * the RefreshEventDetails it came from.
 */
package com.branovia.vmanage.server.client.events;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

import de.novanic.eventservice.client.event.Event;

public class RefreshEvent implements Event{

	private static final long serialVersionUID = -3309254364432680430L;
	private RefreshEventType eventType;
	private RefreshEventDetails details;

	public RefreshEvent(){
	}

	public RefreshEvent(RefreshEventDetails refreshEventDetails){
		// Reads the type from the details, so null details throw NullPointerException; later
		// setEventType calls do not update details, so the two can then disagree.
		eventType = refreshEventDetails.getRefreshEventType();
		details = refreshEventDetails;
	}

	/**
	 * Leaves details null, so getDetails returns null for events built this way.
	 */
	public RefreshEvent(RefreshEventType eventType){
		this.eventType = eventType;

	}

	/**
	 * @return the eventType
	 */
	public RefreshEventType getEventType(){
		return eventType;
	}

	/**
	 * @param eventType
	 *            the eventType to set
	 */
	public void setEventType(RefreshEventType eventType){
		this.eventType = eventType;
	}

	public RefreshEventDetails getDetails(){
		return details;
	}

	public void setDetails(RefreshEventDetails details){
		this.details = details;
	}

}
