/*
 * Describes one script type as an id string and a description string. The fields are
 * package-private, so other classes in this package can read them directly.
 */
package com.branovia.automation.tasks.dtos;

public class ScriptTypeDto {
    String id;
    String description;

    public String getId() {
        return id;
    }

    public ScriptTypeDto setId(String id) {
        this.id = id;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ScriptTypeDto setDescription(String description) {
        this.description = description;
        return this;
    }
}
