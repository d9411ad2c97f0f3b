/*
 * Pairs a tool name with a person id through chainable setters; personId is a primitive long, so
 * it is 0 until it is set.
 */
package com.branovia.upgrade.changes.v3_1;

public class ToolPermission {

    private String name;
    private long personId;

    public String getName() {
        return name;
    }

    public ToolPermission setName(String name) {
        this.name = name;
        return this;
    }

    public long getPersonId() {
        return personId;
    }

    public ToolPermission setPersonId(long personId) {
        this.personId = personId;
        return this;
    }
}
