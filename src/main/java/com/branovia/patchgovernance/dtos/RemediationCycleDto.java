/*
 * Wraps the ordered list of cycle steps; Jackson maps the field to and from the JSON key
 * cycleSteps through @JsonProperty.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RemediationCycleDto
{
    @JsonProperty("cycleSteps")
    private List<CycleStepDto> cycleSteps;

    public List<CycleStepDto> getCycleSteps()
    {
        return cycleSteps;
    }

    public void setCycleSteps(List<CycleStepDto> cycleSteps)
    {
        this.cycleSteps = cycleSteps;
    }
}
