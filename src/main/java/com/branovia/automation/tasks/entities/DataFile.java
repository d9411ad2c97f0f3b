/*
 * In-memory holder for a named text file's content, with a flag marking the file as limited; its
 * setters chain.
 */
package com.branovia.automation.tasks.entities;

public class DataFile {
    private String name;
    private String content;
    private boolean limited = false;

    public String getName() {
        return name;
    }

    public DataFile setName(String name) {
        this.name = name;
        return this;
    }

    public String getContent() {
        return content;
    }

    public DataFile setContent(String content) {
        this.content = content;
        return this;
    }

    public boolean isLimited() {
        return limited;
    }

    public DataFile setLimited(boolean limited) {
        this.limited = limited;
        return this;
    }

    /**
     * Counts bytes of the content encoded in the platform default charset, so non-ASCII text
     * counts more than its character length. If no content has been set, this throws
     * NullPointerException.
     */
    public long getContentSize() {
        return getContent().getBytes().length;
    }
}
