/*
 * Defines the contract for refresh event details: an event type, sets of Long values for added,
 * changed and deleted entries, and a merge with another details object.
 */
package com.branovia.model.shared;

import java.io.Serializable;
import java.util.Set;

public interface RefreshEventDetails extends Serializable {
	public enum RefreshDetailsEventType {
		ADDED,
		CHANGED,
		DELETED;
	}

	RefreshEventType getRefreshEventType();

	Set<Long> getAdded();
	Set<Long> getChanged();
	Set<Long> getDeleted();

	void merge(RefreshEventDetails details);
}
