/*
 * Holds the groups added and removed between two states, and is built with chained setters that
 * each return this.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.ComputerGroup;

import java.util.Collection;
import java.util.Collections;

public class GroupDifferences {
	private Collection<ComputerGroup> added;
	private Collection<ComputerGroup> removed;

	/**
	 * Neither getter returns null: a collection that was never set, or was set to null, reads as
	 * an immutable empty list, so callers can iterate it directly.
	 */
	public Collection<ComputerGroup> getAdded() {
		return added == null ? Collections.emptyList() : added;
	}

	public Collection<ComputerGroup> getRemoved() {
		return removed == null ? Collections.emptyList() : removed;
	}

	public GroupDifferences setAdded(Collection<ComputerGroup> added) {
		this.added = added;
		return this;
	}

	public GroupDifferences setRemoved(Collection<ComputerGroup> removed) {
		this.removed = removed;
		return this;
	}
}
