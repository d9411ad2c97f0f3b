/*
 * Holds six independent permission flags for tasks, each false on a new instance, with chainable
 * setters. The copy flag's accessors are declared last, and its getter is named isCopy, while the
 * other five flags are read through get-prefixed getters.
 */
package com.branovia.automation.tasks.dtos;

public class TaskAccessDto {

    private boolean create = false;
    private boolean edit = false;
    private boolean copy = false;
    private boolean delete = false;
    /**
     * No flag is derived from another; for example, setting run leaves cancel untouched.
     */
    private boolean cancel = false;
    private boolean run = false;

    public TaskAccessDto setCreate(boolean create) {
        this.create = create;
        return this;
    }

    public boolean getCreate() {
        return create;
    }

    public TaskAccessDto setEdit(boolean edit) {
        this.edit = edit;
        return this;
    }

    public boolean getEdit() {
        return edit;
    }

    public TaskAccessDto setDelete(boolean delete) {
        this.delete = delete;
        return this;
    }

    public boolean getDelete() {
        return delete;
    }

    public TaskAccessDto setCancel(boolean cancel) {
        this.cancel = cancel;
        return this;
    }

    public boolean getCancel() {
        return cancel;
    }

    public TaskAccessDto setRun(boolean run) {
        this.run = run;
        return this;
    }

    public boolean getRun() {
        return run;
    }

    public boolean isCopy() {
        return copy;
    }

    public TaskAccessDto setCopy(boolean copy) {
        this.copy = copy;
        return this;
    }
}
