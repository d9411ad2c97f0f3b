/*
 * Adds a scriptParamId to the inherited parameter fields and lets Jackson skip unknown JSON
 * properties while reading.
 */
package com.branovia.automation.tasks.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AutomationTaskParameterDto extends AutomationScriptParameterDto {

    private Long scriptParamId;

    public Long getScriptParamId() {
        return scriptParamId;
    }

    /**
     * The inherited setters return AutomationScriptParameterDto, so in a chain setScriptParamId
     * must come first. For example, new
     * AutomationTaskParameterDto().setScriptParamId(5L).setName("x") compiles, while putting
     * setName first does not.
     */
    public AutomationTaskParameterDto setScriptParamId(Long scriptParamId) {
        this.scriptParamId = scriptParamId;
        return this;
    }
}
