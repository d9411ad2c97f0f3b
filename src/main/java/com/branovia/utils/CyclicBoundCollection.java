/*
 * Keeps the most recent maxSize non-null elements in a fixed array, overwriting the oldest slot
 * once full. add moves a wrapping write index and caps size at maxSize. peekLast reads the slot at
 * that index. Iteration walks slots from 0 upward rather than in insertion order.
 */
package com.branovia.utils;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Collection implementation which tracks N latests elements added.
 * If N elements exit, it starts replacing the eldest with theinserted (circular)
 *
 *
 * @param <E>
 */
public class CyclicBoundCollection<E> extends AbstractCollection<E> {

    /**
     * Slot of the newest element; -1 means nothing has been added yet.
     */
    private int lastestIndex = -1;
    private final int maxSize;
    private int size = 0;
    private final Object[] data;

    public CyclicBoundCollection(int maxSize) {
        this.maxSize = maxSize;
        // maxSize must be positive, because add reduces the index modulo it.
        this.data = new Object[maxSize];
    }

    @Override
    public boolean add(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        lastestIndex++;
        // With maxSize 3, the fourth add gets index 3 % 3 = 0 and overwrites the first element.
        lastestIndex %= maxSize;
        if (size < maxSize) {
            size++;
        }
        data[lastestIndex] = e;

        return true;
    }

    public E peekLast() {
        if (lastestIndex < 0) {
            return null;
        }
        return (E) data[lastestIndex];
    }

    @Override
    public Iterator<E> iterator() {
        return new QIterator();
    }

    /**
     * After adding a, b, c, d with maxSize 3, iteration yields d, b, c, which is slot order.
     * Removal is not supported.
     */
    class QIterator implements Iterator<E> {

        private int index = -1;

        @Override
        public boolean hasNext() {
            return index + 1 < size;
        }

        @Override
        public E next() {
            if (!hasNext()) {
                throw new IndexOutOfBoundsException();
            }
            index++;
            return (E) data[index];
        }

        @Override
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int size() {
        return size;
    }
}
