/*
 * Holds a script name with a flag saying whether it is unique; each setter returns the same
 * instance so calls can chain.
 */
package com.branovia.verification.dtos;

public class AutomationScriptNameDto {
    private String name;
    /**
     * Stays false until setUnique(true) is called.
     */
    private boolean unique = false;


    public String getName() {
        return name;
    }

    public AutomationScriptNameDto setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isUnique() {
        return unique;
    }

    public AutomationScriptNameDto setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }
}
