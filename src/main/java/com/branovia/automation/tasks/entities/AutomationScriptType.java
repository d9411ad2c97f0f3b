/*
 * Lists the script kinds, each tied to a file extension and a readable description.
 */
package com.branovia.automation.tasks.entities;

public enum AutomationScriptType {
    SH("Shell script"),
    PY("Python script"),
    PL("Perl script"),
    BAT("Windows batch file"),
    PS1("Power shell script"),
    AWK("Awk script"),
	EXE("Binary executable");


    private final String description;

    public String getDescription() {
        return description;
    }

    AutomationScriptType(String description){
        this.description = description;
    }

    /**
     * Derived from the constant name, so PS1 gives ".ps1".
     */
    public String getExtension(){
        return "." + name().toLowerCase();
    }

}
