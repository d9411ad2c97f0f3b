/*
 * Holder, set once in the constructor and with no setters, that binds a packaging Variable to a
 * version string, an integer position and a list of OS types.
 */
package com.branovia.core.agents.entities;

import com.branovia.model.shared.VariableOsType;
import com.branovia.packaging.Variable;

import java.util.List;

public class CustomVariable {


    private Variable variable;

    private String version;

    private int position;

    private List<VariableOsType> osTypes;

    public CustomVariable(Variable variable, String version, int position, List<VariableOsType> osTypes) {
        this.variable = variable;
        this.version = version;
        this.position = position;
        this.osTypes = osTypes;
    }

    public Variable getVariable() {
        return variable;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Boxes the primitive position, so the result is never null and is zero unless another value
     * was given.
     */
    public Integer getPosition() {
        return position;
    }

    public List<VariableOsType> getOsTypes() {
        return osTypes;
    }
}
