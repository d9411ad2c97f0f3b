/*
 * Names one tool in the statistics; the setter returns this so it can be built in one chained
 * expression.
 */
package com.branovia.core.installations.entities;

public class ToolDto {
    
    private String name;

    public String getName() {
        return name;
    }

    public ToolDto setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return "ToolDto{" +
                "name='" + name + '\'' +
                '}';
    }
}
