/*
 * Lists the five value kinds a script parameter can be declared as.
 */
package com.branovia.automation.tasks;

public enum AutomationScriptParameterType {
    BOOLEAN,
    STRING,
    NUMBER,
    IP,
    PASSWORD
}
