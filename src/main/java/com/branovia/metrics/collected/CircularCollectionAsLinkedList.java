/*
 * Fixed-capacity ring buffer built from a doubly linked ring of capacity plus one nodes. One node,
 * zero, is an empty slot in front of the first element, and last is the newest element. Appending
 * past capacity overwrites the oldest item, and prepending when full drops the newest. The element
 * count is cached, set to -1 on each change, and recounted by iterating on the next size() call.
 * contains, toArray, remove and size all walk from zero to last through the inner iterator.
 */
package com.branovia.metrics.collected;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public class CircularCollectionAsLinkedList<E> implements CircularCollection<E> {
    private class Node {
        E data;
        Node next = null;
        Node prev = null;
    }

    /**
     * Starts at the empty slot zero and advances before reading, so zero's own data is never
     * returned and iteration stops after last.
     */
    private class ListIterator implements Iterator<E> {
        private Node current;

        public ListIterator() {

            current = zero;
        }

        public boolean hasNext() {

            return current != last;
        }

        public E next() {

            current = current.next;
            return current.data;
        }

        /**
         * Removes the element last returned by next() and steps current back, so the following
         * next() still yields the element after it.
         */
        public void remove() {
            if (!isEmpty()) {
                size = -1;
                //unlink current and move it into the free part of the ring, right after last
                if (current == last) {
                    last = current.prev;
                    current = last;
                } else {
                    Node currToMove = current;
                    current = current.prev;

                    currToMove.prev.next = currToMove.next;
                    currToMove.next.prev = currToMove.prev;

                    last.next.prev = currToMove;
                    currToMove.next = last.next;
                    last.next = currToMove;
                    currToMove.prev = last;
                }
            }
        }
    }

    /**
     * zero is the free slot just before the first element; last is the newest element, or equals
     * zero when empty.
     */
    private Node zero;
    private Node last;
    /**
     * A value of -1 means stale, and size() then recounts by iterating.
     */
    private int size;

    /**
     * For size 3 this links zero plus 3 nodes into a ring of 4, which holds up to 3 items; zero ==
     * last marks it empty.
     */
    public CircularCollectionAsLinkedList(int size) {
        zero = new Node();
        Node current = zero;
        for (int i = 0; i < size; i++) {
            current.next = new Node();
            current.next.prev = current;
            current = current.next;
        }
        current.next = zero;
        zero.prev = current;
        last = zero;
    }

    /**
     * Writes into the free slot zero and moves zero back one node; if that reaches last the ring
     * was full, so last steps back and the newest item drops out.
     */
    @Override
    public void prepend(E item) {
        size = -1;
        zero.data = item;
        zero = zero.prev;
        if (zero == last) {
            last = last.prev;
        }
    }

    @Override
    public int size() {
        size = size == -1 ? calculateSize() : size;
        return size;
    }

    private int calculateSize() {
        int sz = 0;
        Iterator<E> it = iterator();
        while (it.hasNext()) {
            it.next();
            sz++;
        }
        return sz;
    }

    @Override
    public boolean isEmpty() {
        return zero == last;
    }

    @Override
    public boolean contains(Object o) {
        Iterator<E> it = iterator();
        while (it.hasNext()) {
            if (it.next().equals(o)) return true;
        }
        return false;
    }

    @Override
    public Iterator<E> iterator() {
        return new ListIterator();
    }

    @Override
    public Object[] toArray() {
        Object[] objArr = new Object[size()];
        int i = 0;
        Iterator<E> it = iterator();
        while (it.hasNext()) {
            objArr[i++] = it.next();
        }
        return objArr;
    }

    /**
     * last moves onto the next node; if that was zero, the buffer was full, so zero advances and
     * the oldest item becomes the new free slot.
     */
    @Override
    public boolean add(E e) {
        size = -1;
        last = last.next;
        last.data = e;
        if (last == zero) zero = last.next;
        return true;
    }

    @Override
    public boolean remove(Object o) {
        Iterator<E> it = iterator();
        while (it.hasNext()) {
            if (it.next().equals(o)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        for (E e : c) {
            add(e);
        }
        return true;
    }

    /**
     * Nodes and their stale data stay in place; with last back at zero they are treated as free
     * slots.
     */
    @Override
    public void clear() {
        last = zero;
        size = 0;
    }

    @Override
    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean removed = false;
        for (Object o : c) {
            while (remove(o)) {
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        int containedNum = 0;
        for (Object o : c) {
            if (contains(o)) containedNum++;
        }
        // Each entry of c is checked separately, so duplicates in c each need to be found.
        return containedNum == c.size();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        T[] typedArr = (T[])Array.newInstance(a.getClass().getComponentType(), size());
        int i = 0;
        Iterator<E> it = iterator();
        while (it.hasNext()) {
            typedArr[i++] = (T) it.next();
        }
        return typedArr;
    }
}
