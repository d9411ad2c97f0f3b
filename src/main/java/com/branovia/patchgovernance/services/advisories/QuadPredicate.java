/*
 * A four-argument boolean test, like Predicate but over four types.
 */
package com.branovia.patchgovernance.services.advisories;

@FunctionalInterface
public interface QuadPredicate<T, U, V, X> {
    boolean test(T t, U u, V v, X x);
}
