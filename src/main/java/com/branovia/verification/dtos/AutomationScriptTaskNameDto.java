/*
 * Pairs a task name with the script name it belongs to and a uniqueness flag. Every setter returns
 * the same instance, so one object can be built in a single chained expression, for example new
 * AutomationScriptTaskNameDto().setTaskName(t).setScriptName(s).
 */
package com.branovia.verification.dtos;

public class AutomationScriptTaskNameDto {
    private String taskName;
    private String scriptName;
    /**
     * Stays false unless setUnique(true) is called.
     */
    private boolean unique = false;


    public String getTaskName() {
        return taskName;
    }

    public AutomationScriptTaskNameDto setTaskName(String taskName) {
        this.taskName = taskName;
        return this;
    }

    public boolean isUnique() {
        return unique;
    }

    public AutomationScriptTaskNameDto setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public AutomationScriptTaskNameDto setScriptName(String scriptName) {
        this.scriptName = scriptName;
        return this;
    }

    public String getScriptName() {
        return scriptName;
    }
}
