/*
 * Holds four independent permission flags for scripts: create, edit, delete and download. Each
 * flag is false until set, and the setters return this. The getters use the get prefix even though
 * the fields are primitive booleans.
 */
package com.branovia.automation.tasks.dtos;

public class ScriptAccessDto {

    /**
     * These explicit false initialisers match the primitive default, so a new instance grants
     * nothing.
     */
    private boolean create = false;
    private boolean edit = false;
    private boolean delete = false;
    private boolean download = false;

    public ScriptAccessDto setCreate(boolean create) {
        this.create = create;
        return this;
    }

    public boolean getCreate() {
        return create;
    }

    public ScriptAccessDto setEdit(boolean edit) {
        this.edit = edit;
        return this;
    }

    public boolean getEdit() {
        return edit;
    }

    public ScriptAccessDto setDelete(boolean delete) {
        this.delete = delete;
        return this;
    }

    public boolean getDelete() {
        return delete;
    }

    public ScriptAccessDto setDownload(boolean download) {
        this.download = download;
        return this;
    }

    public boolean getDownload() {
        return download;
    }

}
