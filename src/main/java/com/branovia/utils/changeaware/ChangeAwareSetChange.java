/*
 * Accumulates the items added to and removed from one set-valued property as two independent
 * lists. Nothing cancels out: adding then removing the same item leaves it in both lists, and
 * duplicates are kept.
 */
package com.branovia.utils.changeaware;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ChangeAwareSetChange<E> {

	private List<E> added = new LinkedList<>();
	private List removed = new LinkedList<>();

	public void add(E o) {
		added.add(o);
	}

	public void remove(Object o) {
		// Null is dropped here, while add and removeAll keep nulls.
		if (o == null) return;

		removed.add(o);
	}

	public void addAll(Collection<? extends E> collection) {
		added.addAll(collection);
	}

	public void removeAll(Collection<?> collection) {
		removed.addAll(collection);
	}

	public List<E> getAdded() {
		return added;
	}

	public void setAdded(List<E> added) {
		this.added = added;
	}

	public List getRemoved() {
		return removed;
	}

	public void setRemoved(List removed) {
		this.removed = removed;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ChangeAwareSetChange{");
		sb.append("added=").append(added);
		sb.append(", removed=").append(removed);
		sb.append('}');
		return sb.toString();
	}
}
