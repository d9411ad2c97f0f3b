/*
 * Collects the ids of added, changed and deleted items for one refresh event type in three sets,
 * and folds other RefreshEventDetails into them through merge. Where an id lands depends on what
 * the sets already hold. The getters return the live sets, so callers that modify them change this
 * object.
 */
package com.branovia.vmanage.server.shared;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

import java.util.HashSet;
import java.util.Set;

public class DefaultRefreshDetailsEvent implements RefreshEventDetails {

    private static final long serialVersionUID = 1795669778208414539L;
    
    private RefreshEventType refreshEventType;
    
    @Override
    public RefreshEventType getRefreshEventType() {
        return this.refreshEventType;
    }
    
    private Set<Long> added = new HashSet<Long>();
    private Set<Long> changed = new HashSet<Long>();
    private Set<Long> deleted = new HashSet<Long>();
    
    public DefaultRefreshDetailsEvent(){
        
    }
    
    public DefaultRefreshDetailsEvent(RefreshEventType refreshEventType) {
        this.refreshEventType = refreshEventType;
    }
    
    /**
     * Puts every id into the one set chosen by type; a null type makes the switch throw
     * NullPointerException.
     */
    public DefaultRefreshDetailsEvent(RefreshEventType refreshEventType, RefreshDetailsEventType type, long ... ids) {
        this.refreshEventType = refreshEventType;
        Set<Long> target = getTargetSet(type);
        for (long id : ids) {
            target.add(id);
        }
    }
    
    /**
     * merge two objects
     * @param endpointServerRefreshEvent
     */
    @Override
    public void merge(RefreshEventDetails endpointServerRefreshEvent){
        
        if (endpointServerRefreshEvent == null) 
            return;
        
        // Deletions are applied first, so an incoming id that is listed as both deleted and added,
        // and is unknown here, ends up in both deleted and added.
        mergeDeleted(endpointServerRefreshEvent.getDeleted());
        mergeAdded(endpointServerRefreshEvent.getAdded());
        mergeChanged(endpointServerRefreshEvent.getChanged());
        
    }
    
    private Set<Long> getTargetSet(RefreshEventDetails.RefreshDetailsEventType type) {
        switch(type) {
        case ADDED: return added;
        case CHANGED: return changed;
        case DELETED: return deleted;
        default: return null;
        }
    }
    private void mergeAdded(Set<Long> ids) {
        added.addAll(ids);
    }
    
    private void mergeChanged(Set<Long> ids) {
        // An id already in added stays only there, so a new item later reported as changed is
        // still listed once, as added.
        for (Long id : ids) {
            if (!added.contains(id))
                changed.add(id);
        }
    }
    
    /**
     * An id added earlier is dropped from added and changed and not recorded as deleted; an id
     * that was only changed moves to deleted; any other id goes straight to deleted.
     */
    private void mergeDeleted(Set<Long> ids) {
        for (Long id : ids) {
            if (added.contains(id)){
                added.remove(id);
                changed.remove(id);
            } else if (changed.contains(id)) {
                changed.remove(id);
                deleted.add(id);
            } else {
                deleted.add(id);
            }
        }
    }
    
    @Override
    public Set<Long> getAdded() {
        return this.added;
    }
    
    @Override
    public Set<Long> getChanged() {
        return this.changed;
    }
    
    @Override
    public Set<Long> getDeleted() {
        return this.deleted;
    }
    
}
