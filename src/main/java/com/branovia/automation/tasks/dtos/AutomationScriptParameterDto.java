/*
 * Describes one script parameter by name, type, value and description, all held as strings, so the
 * type is plain text here rather than an AutomationScriptParameterType constant.
 */
package com.branovia.automation.tasks.dtos;

import com.branovia.rest.dtos.BaseDto;

public class AutomationScriptParameterDto extends BaseDto<AutomationScriptParameterDto> {
    private String name;
    private String type;
    private String value;
    private String description;
    /**
     * Starts true, so a parameter built without calling setRequired counts as required; the caller
     * must call setRequired(false) to make it optional.
     */
    private boolean required = true; //default

    public String getName() {
        return name;
    }

    public AutomationScriptParameterDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public AutomationScriptParameterDto setType(String type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AutomationScriptParameterDto setValue(String value) {
        this.value = value;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public AutomationScriptParameterDto setDescription(String description) {
        this.description = description;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public AutomationScriptParameterDto setRequired(boolean required) {
        this.required = required;
        return this;
    }
}
