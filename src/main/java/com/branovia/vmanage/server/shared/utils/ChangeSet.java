/*
 * Collects the elements added, removed and modified by an update, serializable for Java and GWT
 * RPC. Added elements keep insertion order and may repeat. Removed and modified elements are hash
 * sets, so duplicates by equals collapse. The getters return the live collections, so changes made
 * through them show here.
 */
package com.branovia.vmanage.server.shared.utils;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangeSet<T> implements Serializable, IsSerializable {

    private static final long serialVersionUID = 3670559299622650558L;

    private List<T> added = new ArrayList<>();
    private Set<T> removed = new HashSet<>();
    private Set<T> modified = new HashSet<>();

    public Collection<T> getNew() {
        return added;
    }

    public void addNew(T element) {
        added.add(element);
    }
    
    public boolean hasNew() {
        return !added.isEmpty();
    }


    public Collection<T> getRemoved() {
        return removed;
    }

    public void addRemoved(T element) {
        removed.add(element);
    }
    
    public boolean hasRemoved() {
        return !removed.isEmpty();
    }


    public Collection<T> getModified() {
        return modified;
    }

    public void addModified(T element) {
        modified.add(element);
    }
    
    public boolean hasModified() {
        return !modified.isEmpty();
    }

    /**
     * True when at least one of the three collections is non-empty.
     */
    public boolean hasChanges() {
        return !added.isEmpty() || !removed.isEmpty() || !modified.isEmpty();
    }

    @Override
    public String toString() {
        // Prints only counts, e.g. one added and two removed gives "New: 1 Updated: 0 Removed: 2".
        return "New: " + added.size() + " Updated: " + modified.size() + " Removed: " + removed.size();
    }
}
