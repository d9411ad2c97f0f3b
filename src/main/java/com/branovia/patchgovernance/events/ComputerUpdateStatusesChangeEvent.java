/*
 * Spring application event carrying computer update status records split into three lists, added,
 * removed and changed, plus a flag about recalculating compliance for removed entries. A publisher
 * fills it either by setting whole lists or by appending one status at a time, and receivers can
 * call hasChanges to skip events whose lists are all null or empty. Each list starts null and is
 * created on first append, so any getter may return null.
 */
package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.ComputerUpdateStatus;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.ApplicationEvent;

public class ComputerUpdateStatusesChangeEvent extends ApplicationEvent {
    private List<ComputerUpdateStatus> added;
    private List<ComputerUpdateStatus> removed;
    private List<ComputerUpdateStatus> changed;
    /**
     * Defaults to true, so the event reports it as set unless a publisher calls
     * setRecalculateComplianceForRemoved(false).
     */
    private boolean recalculateComplianceForRemoved = true;

    public ComputerUpdateStatusesChangeEvent(Object source) {
        super(source);
    }

    public List<ComputerUpdateStatus> getAdded() {
        return added;
    }

    /**
     * Stores the given list itself, not a copy, and a later appendToAdded adds into that same
     * list; if the list passed in is immutable, such an append throws
     * UnsupportedOperationException.
     */
    public ComputerUpdateStatusesChangeEvent setAdded(List<ComputerUpdateStatus> added) {
        this.added = added;
        return this;
    }

    public List<ComputerUpdateStatus> getRemoved() {
        return removed;
    }

    public ComputerUpdateStatusesChangeEvent setRemoved(List<ComputerUpdateStatus> removed) {
        this.removed = removed;
        return this;
    }

    public List<ComputerUpdateStatus> getChanged() {
        return changed;
    }

    public ComputerUpdateStatusesChangeEvent setChanged(List<ComputerUpdateStatus> changed) {
        this.changed = changed;
        return this;
    }

    public ComputerUpdateStatusesChangeEvent appendToAdded(ComputerUpdateStatus status){
        // Creates the list lazily, so an event with no additions keeps a null list and getAdded
        // returns null rather than an empty list.
        if (this.added == null){
            this.added = new LinkedList<>();
        }
        this.added.add(status);
        return this;
    }

    public ComputerUpdateStatusesChangeEvent appendToRemoved(ComputerUpdateStatus status){
        if (this.removed == null){
            this.removed = new LinkedList<>();
        }
        this.removed.add(status);
        return this;
    }

    public ComputerUpdateStatusesChangeEvent appendToChanged(ComputerUpdateStatus status){
        if (this.changed == null){
            this.changed = new LinkedList<>();
        }
        this.changed.add(status);
        return this;
    }

    /**
     * CollectionUtils.isEmpty treats null and empty alike, so an event whose three lists are all
     * unset or empty reports false; one status in any list, for example after a single
     * appendToChanged call, makes it true.
     */
    public boolean hasChanges(){
        return !CollectionUtils.isEmpty(getAdded()) ||
                !CollectionUtils.isEmpty(getRemoved()) ||
                !CollectionUtils.isEmpty(getChanged());
    }

    @Override
    public String toString() {
        // Goes through the getters and prints "null" for any list never set; the recalculate flag
        // and the event source are not included.
        return "ComputerUpdateStatusesChangeEvent{" +
                "added=" + getAdded() +
                ",removed=" + getRemoved() +
                ",changed=" + getChanged() +
                '}';
    }

    public boolean isRecalculateComplianceForRemoved() {
        return recalculateComplianceForRemoved;
    }

    public ComputerUpdateStatusesChangeEvent setRecalculateComplianceForRemoved(boolean recalculateComplianceForRemoved) {
        this.recalculateComplianceForRemoved = recalculateComplianceForRemoved;
        return this;
    }
}
