/*
 * Entity base class that forwards each ChangeAware method it overrides to its own private
 * ChangeAwareBase. Because that delegate is created with every instance, recorded changes belong
 * to one entity object and are not shared.
 */
package com.branovia.model;

import com.branovia.utils.changeaware.ChangeAware;
import com.branovia.utils.changeaware.ChangeAwareBase;

import java.util.Map;

public abstract class ChangeAwareEntity extends BaseEntity implements ChangeAware {

    /**
     * Created at construction, so a freshly built entity starts from the delegate's initial state.
     */
    private ChangeAware changeAware = new ChangeAwareBase();

    @Override
    public ChangeAware setChange(String name, Object value) {
        return changeAware.setChange(name, value);
    }

    @Override
    public Map<String, Object> getChanges() {
        return changeAware.getChanges();
    }

    @Override
    public ChangeAware setChanges(Map<String, Object> changes) {
        return changeAware.setChanges(changes);
    }

    @Override
    public boolean hasChanges() {
        return changeAware.hasChanges();
    }

    @Override
    public boolean propertyChanged(String propertyName) {
        return changeAware.propertyChanged(propertyName);
    }

    @Override
    public ChangeAware clearChanges() {
        return changeAware.clearChanges();
    }

    @Override
    public ChangeAware clearChange(String name) {
        return changeAware.clearChange(name);
    }

    /**
     * The body is empty, so calling it on this class has no effect.
     */
    public void incrementDependencyChangeCounter() {
    }

}
