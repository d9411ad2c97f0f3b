/*
 * Fixed catalogue of built-in readiness-check scripts, one per operating system, each with a
 * display name, a description, a script type and a category. createScript turns a constant into a
 * new AutomationScript built through its chained setters, leaving every other field unset. The
 * AIX, Linux, Solaris, Ubuntu and Debian entries use the SH type, the Windows entry uses PS1, and
 * all six share the INTERNAL_SCRIPT category.
 */
package com.branovia.automation.tasks.entities;

public enum BuiltInAutomationScript {

    CHECK_ENDPOINT_READINESS_FOR_AIX("Check endpoint readiness for single AIX computer",
            "Run commands that check endpoint readiness",
            AutomationScriptType.SH, AutomationScriptCategory.INTERNAL_SCRIPT),
    CHECK_ENDPOINT_READINESS_FOR_LINUX("Check endpoint readiness for single Linux computer",
            "Run commands that check endpoint readiness",
            AutomationScriptType.SH, AutomationScriptCategory.INTERNAL_SCRIPT),
    CHECK_ENDPOINT_READINESS_FOR_SOLARIS("Check endpoint readiness for single Solaris computer",
            "Run commands that check endpoint readiness",
            AutomationScriptType.SH, AutomationScriptCategory.INTERNAL_SCRIPT),
    CHECK_ENDPOINT_READINESS_FOR_UBUNTU("Check endpoint readiness for single Ubuntu computer",
            "Run commands that check endpoint readiness",
            AutomationScriptType.SH, AutomationScriptCategory.INTERNAL_SCRIPT),
    CHECK_ENDPOINT_READINESS_FOR_DEBIAN("Check endpoint readiness for single Debian computer",
            "Run commands that check endpoint readiness",
            AutomationScriptType.SH, AutomationScriptCategory.INTERNAL_SCRIPT),
    CHECK_ENDPOINT_READINESS_FOR_WINDOWS("Check endpoint readiness for single Windows computer",
            "Run commands that check endpoint readiness",
            AutomationScriptType.PS1, AutomationScriptCategory.INTERNAL_SCRIPT);

    /**
     * Human-readable label passed on to the script entity. It is separate from the enum's own
     * name(), which returns the constant identifier, such as CHECK_ENDPOINT_READINESS_FOR_AIX.
     */
    private final String name;
    private final String description;
    private final AutomationScriptType scriptType;
    private final AutomationScriptCategory category;

    BuiltInAutomationScript(String name, String description, AutomationScriptType scriptType, AutomationScriptCategory category) {
        this.name = name;
        this.description = description;
        this.scriptType = scriptType;
        this.category = category;
    }

    /**
     * Builds a new entity on every call and leaves persisting it to the caller.
     */
    public AutomationScript createScript() {
        return new AutomationScript()
                .setName(name)
                .setDescription(description)
                .setType(scriptType)
                .setCategory(category);
    }
}
