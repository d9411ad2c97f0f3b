/*
 * Delegates hasNext and next to the wrapped iterator, so its exhaustion behaviour applies
 * unchanged.
 */
package com.branovia.utils.changeaware;

import java.util.Iterator;

/**
 * Iterator over another iterator's elements that refuses removal.
 */
public class ReadOnlyIterator<E> implements Iterator<E> {

	private final Iterator<E> source;

	public ReadOnlyIterator(Iterator<E> source) {
		this.source = source;
	}

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public E next() {
		return source.next();
	}

	@Override
	public void remove() {
		// Removal always fails, so callers cannot change the underlying collection through this
		// iterator.
		throw new UnsupportedOperationException("remove");
	}
}
