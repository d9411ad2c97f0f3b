package com.branovia.packaging;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The custom configuration of a VAI package (ui/customConfig.json): the variables a user fills in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomConfig {

    private Variable[] variables = new Variable[0];

    public Variable[] getVariables() {
        return variables;
    }

    public void setVariables(Variable[] variables) {
        this.variables = variables;
    }
}
