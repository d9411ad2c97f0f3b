/*
 * Spring application event that carries items of type T in three lists: added, removed and
 * changed. A list can be set whole through the chained setters or built one item at a time through
 * the append methods, and hasChanges reports whether any list holds an item.
 */
package com.branovia.event;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.ApplicationEvent;

public class ChangeEvent<T> extends ApplicationEvent {

    /**
     * Each list stays null until it is set or first appended to, so a getter can return null.
     */
    private List<T> added;
    private List<T> removed;
    private List<T> changed;

    public ChangeEvent(Object source) {
        super(source);
    }

    public List<T> getAdded() {
        return added;
    }

    public ChangeEvent<T> setAdded(List<T> added) {
        this.added = added;
        return this;
    }

    public List<T> getRemoved() {
        return removed;
    }

    public ChangeEvent<T> setRemoved(List<T> removed) {
        this.removed = removed;
        return this;
    }

    public List<T> getChanged() {
        return changed;
    }

    public ChangeEvent<T> setChanged(List<T> changed) {
        this.changed = changed;
        return this;
    }

    public ChangeEvent<T> appendToAdded(T add) {
        // Creates a LinkedList on the first append; a list passed to setAdded is added to in
        // place, so it must be modifiable.
        if (added == null) {
            added = new LinkedList<>();
        }
        added.add(add);
        return this;
    }

    public ChangeEvent<T> appendToRemoved(T rm) {
        if (removed == null) {
            removed = new LinkedList<>();
        }
        removed.add(rm);
        return this;
    }

    public ChangeEvent<T> appendToChanged(T chg) {
        if (changed == null) {
            changed = new LinkedList<>();
        }
        changed.add(chg);
        return this;
    }

    public boolean hasChanges() {
        // Null and empty lists both count as no change; added empty, removed null and changed
        // holding one item gives true.
        return  !CollectionUtils.isEmpty(getAdded()) ||
                !CollectionUtils.isEmpty(getRemoved()) ||
                !CollectionUtils.isEmpty(getChanged());
    }

    @Override
    public String toString() {
        return "ChangeEvent{" +
                "added=" + added +
                ", removed=" + removed +
                ", changed=" + changed +
                '}';
    }
}
