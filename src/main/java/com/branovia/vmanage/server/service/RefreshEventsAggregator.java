/*
 * Collects refresh events between deliveries and keeps at most one event per RefreshEventType. A
 * new event is stored when no event exists for its type or the stored one has no details;
 * otherwise its details are merged into the stored event's details. getAndClearEvents returns a
 * snapshot and empties the map.
 */
package com.branovia.vmanage.server.service;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.events.RefreshEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;

@Component
public class RefreshEventsAggregator {

	private final Map<RefreshEventType, RefreshEvent> refreshEvents 
			= Collections.synchronizedMap(new HashMap<RefreshEventType, RefreshEvent>());
	
	/**
	 * Guards the read-then-write in addEvent and the copy-then-clear in getAndClearEvents; the
	 * synchronized map alone makes only single calls atomic, so without the lock an event added
	 * between copy and clear would be lost.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	
	public void addEvent(RefreshEvent newEvent) {
		lock.lock();
		try {
			RefreshEvent existingEvent = getExistingEvent(newEvent.getEventType());
			if (existingEvent == null || existingEvent.getDetails() == null) {
				add(newEvent);
			}
			else {
				merge(existingEvent, newEvent);
			}
		} finally {
			lock.unlock();
		}
	}
	
	private void merge(RefreshEvent existingEvent, RefreshEvent newEvent) {
		RefreshEventDetails existingDetails = existingEvent.getDetails();
		existingDetails.merge(newEvent.getDetails());
	}

	private void add(RefreshEvent newEvent) {
		refreshEvents.put(newEvent.getEventType(), newEvent);
	}

	private RefreshEvent getExistingEvent(RefreshEventType eventType) {
		return refreshEvents.get(eventType);
	}
	
	public Collection<RefreshEvent> getAndClearEvents() {
		lock.lock();
		try {
			Collection<RefreshEvent> eventsToSend = new ArrayList<>(refreshEvents.values().size());
			eventsToSend.addAll(refreshEvents.values());
			refreshEvents.clear();
			return eventsToSend;
		} finally {
			lock.unlock();
		}
	}
	
}
