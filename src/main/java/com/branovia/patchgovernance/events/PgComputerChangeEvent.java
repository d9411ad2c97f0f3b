/*
 * Spring application event listing computer records that were added, removed or changed, each kind
 * in its own list. Publishers fill it through whole-list setters or through the chaining append
 * methods, which create a list on first use. hasChanges lets a receiver tell whether any list has
 * entries. A list that is never set or appended to stays null.
 */
package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.PgComputer;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.ApplicationEvent;

public class PgComputerChangeEvent extends ApplicationEvent {
    private List<PgComputer> added;
    private List<PgComputer> removed;
    private List<PgComputer> changed;

    public PgComputerChangeEvent(Object source) {
        super(source);
    }

    public List<PgComputer> getAdded() {
        return added;
    }

    public PgComputerChangeEvent setAdded(List<PgComputer> added) {
        this.added = added;
        return this;
    }

    public List<PgComputer> getRemoved() {
        return removed;
    }

    /**
     * Keeps the caller's list itself, so a later appendToRemoved changes that same list.
     */
    public PgComputerChangeEvent setRemoved(List<PgComputer> removed) {
        this.removed = removed;
        return this;
    }

    public List<PgComputer> getChanged() {
        return changed;
    }

    public PgComputerChangeEvent setChanged(List<PgComputer> changed) {
        this.changed = changed;
        return this;
    }

    /**
     * The parameter holds a computer despite its name; the first call creates the added list,
     * later calls add to its end in order, and duplicates are kept.
     */
    public PgComputerChangeEvent appendToAdded(PgComputer status){
        if (this.added == null){
            this.added = new LinkedList<>();
        }
        this.added.add(status);
        return this;
    }

    public PgComputerChangeEvent appendToRemoved(PgComputer status){
        if (this.removed == null){
            this.removed = new LinkedList<>();
        }
        this.removed.add(status);
        return this;
    }

    public PgComputerChangeEvent appendToChanged(PgComputer status){
        if (this.changed == null){
            this.changed = new LinkedList<>();
        }
        this.changed.add(status);
        return this;
    }
    /**
     * Returns false when all three lists are null or empty, and true as soon as any one of them
     * holds an entry.
     */
    public boolean hasChanges(){
        return !CollectionUtils.isEmpty(getAdded()) ||
                !CollectionUtils.isEmpty(getRemoved()) ||
                !CollectionUtils.isEmpty(getChanged());
    }

    @Override
    public String toString() {
        // Reads the fields directly and prints "null" for any list that was never set.
        return "PgComputerChangeEvent{" +
                "added=" + added +
                ", removed=" + removed +
                ", changed=" + changed +
                '}';
    }
}
