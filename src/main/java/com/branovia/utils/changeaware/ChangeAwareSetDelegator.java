/*
 * Wraps a Set so each mutation that changes it is recorded in the owner's change map under
 * propertyName as a ChangeAwareSetChange and signalled through incrementDependencyChangeCounter.
 * Reads and streams go straight to the wrapped set, and the iterator is handed out wrapped in
 * ReadOnlyIterator. The change entry is created on the first mutation.
 */
package com.branovia.utils.changeaware;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;

public class ChangeAwareSetDelegator<E> implements Set<E> {

	private final String propertyName;
	private final ChangeAware changeAware;
	private final Set<E> source;

	public ChangeAwareSetDelegator(String propertyName, ChangeAware changeAware,
								   Set<E> source) {
		this.propertyName = propertyName;
		this.changeAware = changeAware;
		this.source = source;
		// getListChange calls computeIfAbsent on this map, which would throw on null.
		if (changeAware.getChanges() == null) {
			changeAware.setChanges(new HashMap<>());
		}
	}

	@Override
	public int size() {
		return source.size();
	}

	@Override
	public boolean isEmpty() {
		return source.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return source.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return new ReadOnlyIterator<>(source.iterator());
	}

	@Override
	public Object[] toArray() {
		return source.toArray();
	}

	@Override
	public <T> T[] toArray(T[] ts) {
		return source.toArray(ts);
	}

	@Override
	public boolean add(E e) {
		// Recorded only when the set actually changed, so adding an existing item leaves no trace.
		boolean changed = source.add(e);
		if (changed) {
			getListChange().add(e);
			changeAware.incrementDependencyChangeCounter();
		}
		return changed;
	}

	@Override
	public boolean remove(Object o) {
		boolean changed = source.remove(o);
		if (changed) {
			getListChange().remove(o);
			changeAware.incrementDependencyChangeCounter();
		}
		return changed;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return source.containsAll(collection);
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		boolean changed = false;
		// Only items not yet in the set are recorded: source {a,b} and input [b,c] record and add
		// just c.
		Collection newItems = CollectionUtils.subtract(collection, source);
		if (!newItems.isEmpty()) {
			getListChange().addAll(newItems);
			changed = source.addAll(newItems);
			changeAware.incrementDependencyChangeCounter();
		}
		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean changed = false;
		// Items present in both are recorded: source {a,b} and input [b,c] record b, then the set
		// is given the full input.
		Collection removedItems = CollectionUtils.intersection(collection, source);
		if (!removedItems.isEmpty()) {
			getListChange().removeAll(removedItems);
			changed = source.removeAll(collection);
			changeAware.incrementDependencyChangeCounter();
		}
		return changed;
	}

	@Override
	public boolean removeIf(Predicate<? super E> predicate) {
		// Matches are collected first because the set no longer holds them once removeIf runs.
		List<E> toRemove = source.stream().filter(predicate).collect(Collectors.toList());

		if (!toRemove.isEmpty()) {
			getListChange().removeAll(toRemove);
			changeAware.incrementDependencyChangeCounter();
		}
		return source.removeIf(predicate);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		// Items outside collection are the ones to drop: source {a,b,c} retaining [b] records a
		// and c as removed.
		List<E> toRemove = new LinkedList<>(source);
		boolean changed = false;
		toRemove.removeAll(collection);

		if (!toRemove.isEmpty()) {
			getListChange().removeAll(toRemove);
			changed = source.retainAll(collection);
			changeAware.incrementDependencyChangeCounter();
		}

		return changed;
	}

	@Override
	public void clear() {
		// Current items are recorded before the set is emptied; the counter is signalled even for
		// an already empty set.
		getListChange().removeAll(source);
		source.clear();
		changeAware.incrementDependencyChangeCounter();
	}

	@Override
	public Stream<E> stream() {
		return source.stream();
	}

	@Override
	public Stream<E> parallelStream() {
		return source.parallelStream();
	}

	/**
	 * The unchecked cast assumes any existing value under propertyName is a ChangeAwareSetChange;
	 * anything else fails with ClassCastException at the caller.
	 */
	private ChangeAwareSetChange<E> getListChange() {
		return (ChangeAwareSetChange<E>) changeAware.getChanges().computeIfAbsent(propertyName,
				k -> new ChangeAwareSetChange<E>());
	}

}
