package com.branovia.utils;

import com.branovia.commons.Identifiable;

import java.util.Objects;

/**
 * A wrapper class used to wrap objects that don't implement hashcode and equals based on the ID
 */
public class IdentifiableWrapper<T extends Identifiable> {

	private final T object;
	
	
	public IdentifiableWrapper(T object) {
		this.object = object;
	}
	

	/**
	 * Hash and equality use only the wrapped object's ID, so wrappers of distinct objects with
	 * equal IDs collapse into one set entry.
	 */
	@Override
	public int hashCode() {
		return object.getId().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IdentifiableWrapper)) {
			return false;
		}
		return Objects.equals(this.object.getId(), ((IdentifiableWrapper<?>)o).getObject().getId());
	}

	public T getObject() {
		return object;
	}

	
	@Override
	public String toString() {
		return "IdentifiableWrapper{" +
			   "object=" + object +
			   '}';
	}
}
