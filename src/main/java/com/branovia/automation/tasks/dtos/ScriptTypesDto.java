/*
 * Wraps a list of ScriptTypeDto entries in a subclass of Entity; the list is stored as given and
 * may be null.
 */
package com.branovia.automation.tasks.dtos;

import com.branovia.vmanage.server.rest.Entity;

import java.util.List;

public class ScriptTypesDto extends Entity {
    List<ScriptTypeDto> types;

    public List<ScriptTypeDto> getTypes() {
        return types;
    }

    public ScriptTypesDto setTypes(List<ScriptTypeDto> types) {
        this.types = types;
        return this;
    }
}
