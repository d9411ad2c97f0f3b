/*
 * Enumerates the script kinds a task can run; each kind has a display description and a file
 * extension derived from its constant name.
 */
package com.branovia.automation.tasks.entities;

public enum AutomationTaskType {
    SH("Shell script"), PY("Python script"), PL("Perl script"), BAT("Windows batch file"), PS1("Power shell script"),
    AWK("Awk script"),
    CMD("Internal command");

    private final String description;

    public String getDescription() {
        return description;
    }

    AutomationTaskType(String description) {
        this.description = description;
    }

    /**
     * Lowercases the constant name and prefixes a dot; for example, PS1 gives ".ps1" and CMD gives
     * ".cmd".
     */
    public String getExtension() {
        return "." + name().toLowerCase();
    }
}
