/*
 * Spring application event listing patch records that were added, removed or changed. Lists are
 * set whole or built up one item at a time by the chaining append methods. Each list stays null
 * until it is first set or appended to, and hasChanges reports whether any list holds at least one
 * patch.
 */
package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.ApplicationEvent;

public class UpdatePatchChangeEvent extends ApplicationEvent {
    /**
     * Null until setAdded or appendToAdded is called, so getAdded can return null and code that
     * iterates it must check first.
     */
    private List<UpdatePatch> added;
    private List<UpdatePatch> removed;
    private List<UpdatePatch> changed;

    public UpdatePatchChangeEvent(Object source) {
        super(source);
    }

    public List<UpdatePatch> getAdded() {
        return added;
    }

    public UpdatePatchChangeEvent setAdded(List<UpdatePatch> added) {
        this.added = added;
        return this;
    }

    public List<UpdatePatch> getRemoved() {
        return removed;
    }

    public UpdatePatchChangeEvent setRemoved(List<UpdatePatch> removed) {
        this.removed = removed;
        return this;
    }

    public List<UpdatePatch> getChanged() {
        return changed;
    }

    public UpdatePatchChangeEvent setChanged(List<UpdatePatch> changed) {
        this.changed = changed;
        return this;
    }

    /**
     * Creates a LinkedList on the first call; if setAdded was given a fixed-size or immutable
     * list, this add throws UnsupportedOperationException.
     */
    public UpdatePatchChangeEvent appendToAdded(UpdatePatch status){
        if (this.added == null){
            this.added = new LinkedList<>();
        }
        this.added.add(status);
        return this;
    }

    public UpdatePatchChangeEvent appendToRemoved(UpdatePatch status){
        if (this.removed == null){
            this.removed = new LinkedList<>();
        }
        this.removed.add(status);
        return this;
    }

    public UpdatePatchChangeEvent appendToChanged(UpdatePatch status){
        if (this.changed == null){
            this.changed = new LinkedList<>();
        }
        this.changed.add(status);
        return this;
    }

    /**
     * Example: after only appendToRemoved(p) this returns true, while a fresh event, or one whose
     * lists were all set to empty lists, returns false.
     */
    public boolean hasChanges(){
        return !CollectionUtils.isEmpty(getAdded()) ||
                !CollectionUtils.isEmpty(getRemoved()) ||
                !CollectionUtils.isEmpty(getChanged());
    }

    @Override
    public String toString() {
        // Reads the fields directly rather than through the getters, which gives the same text
        // because the getters just return those fields.
        return "UpdatePatchChangeEvent{" +
                "added=" + added +
                ", removed=" + removed +
                ", changed=" + changed +
                '}';
    }
}
