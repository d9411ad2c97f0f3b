/*
 * Collection that can also insert an item before its current first element.
 */
package com.branovia.metrics.collected;

import java.util.Collection;

public interface CircularCollection<E> extends Collection<E> {

    public void prepend(E item);

}
