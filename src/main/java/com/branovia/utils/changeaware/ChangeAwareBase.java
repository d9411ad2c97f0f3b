/*
 * Default ChangeAware that keeps changes in a lazily created TreeMap, so the map stays null until
 * the first setChange or setChanges. propertyChanged counts a recorded ChangeAwareSetChange only
 * when it holds added or removed items, while any other recorded value, even null, counts as a
 * change.
 */
package com.branovia.utils.changeaware;

import java.util.Map;
import java.util.TreeMap;

public class ChangeAwareBase implements ChangeAware {

	/**
	 * Null means no changes; ChangeAwareSetDelegator installs a HashMap here when it is still
	 * null.
	 */
	Map<String, Object> changes;

	@Override
	public ChangeAware setChange(String name, Object value) {
		if (changes == null) {
			changes = new TreeMap<>();
		}
		changes.put(name, value);
		return this;
	}

	@Override
	public Map<String, Object> getChanges() {
		return changes;
	}

	@Override
	public ChangeAware setChanges(Map<String, Object> changes) {
		this.changes = changes;
		return this;
	}

	@Override
	public boolean hasChanges() {
		return changes != null && !changes.isEmpty();
	}

	@Override
	public boolean propertyChanged(String propertyName) {
		boolean changed = hasChanges();

		if (changed) {
			if (changes.keySet().contains(propertyName)) {
				Object propertyChange = changes.get(propertyName);
				if (propertyChange instanceof ChangeAwareSetChange) {
					ChangeAwareSetChange<?> listChange = (ChangeAwareSetChange<?>) propertyChange;
					changed = !listChange.getAdded().isEmpty() || !listChange.getRemoved().isEmpty();
				}
			} else
				changed = false;
		}
		return changed;
	}

	@Override
	public ChangeAware clearChanges() {
		if (hasChanges()) {
			changes.clear();
		}
		return this;
	}

	@Override
	public ChangeAware clearChange(String name) {
		if (hasChanges()) {
			changes.remove(name);
		}
		return this;
	}
	
	/**
	 * Ignores the signal ChangeAwareSetDelegator sends on each collection change.
	 */
	@Override
	public void incrementDependencyChangeCounter() {
		// do nothing
	}

}
