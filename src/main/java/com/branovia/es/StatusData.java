/*
 * Collects EventData objects for a service status report; addEvent logs each one at trace level
 * and appends it to the list.
 */
package com.branovia.es;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusData {
	final static Logger logger = LoggerFactory.getLogger(StatusData.class);
	
	/**
	 * Copy-on-write, so readers can iterate while events are added; setEvents may replace it with
	 * any list.
	 */
	private List<EventData> events = new CopyOnWriteArrayList<EventData>();

	public List<EventData> getEvents() {
		return events;
	}
	
	@Override
	public String toString() {
		return "StatusData with "+events.size()+" events";
	}

	public void setEvents(List<EventData> events) {
		this.events = events;
	}
	
	public void addEvent(EventData event) {
	    // The event must carry a machine, because its id is read before the event is stored.
	    EsMachineId ids = event.getMachine().getId();
	    String message = event.getMessage()== null? "<no msg>" : event.getMessage();
	    if(logger.isTraceEnabled())
	        logger.trace("added event {} , {}", message, ids.logString());
		events.add(event);
	}
}
