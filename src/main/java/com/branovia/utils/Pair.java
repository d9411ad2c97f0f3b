/*
 * Holds two mutable values with value-based equality, so it works as a hash key only while neither
 * value changes.
 */
package com.branovia.utils;

import java.util.Objects;

/**
 * Generic pair of two objects.
 */
public class Pair<T, R> implements Cloneable {
	private T first;
	private R sec;

	public Pair(T first, R second) {
		this.first = first;
		sec = second;
	}

	public T getFirst() {
		return first;
	}

	/**
	 * Setters return this so calls chain, e.g. Pair.of(a, b).setSec(c).
	 */
	public Pair<T, R> setFirst(T first) {
		this.first = first;
		return this;
	}

	public R getSec() {
		return sec;
	}

	public Pair<T, R> setSec(R second) {
		sec = second;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) return true;
		// Requires the exact same class, so a subclass instance never equals a plain Pair.
		if ( obj == null || getClass() != obj.getClass() ) return false;
		Pair<?, ?> pair = (Pair<?, ?>) obj;
		return Objects.equals(first, pair.first) && Objects.equals(sec, pair.sec);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, sec);
	}

	@SuppressWarnings("unchecked")
	public Pair<T, R> clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy: both pairs share the same first and second objects.
		return (Pair<T, R>) super.clone();
	}

	public static <T, R> Pair <T, R> of(T first, R second) {
		return new Pair<>(first, second);
	}
}
