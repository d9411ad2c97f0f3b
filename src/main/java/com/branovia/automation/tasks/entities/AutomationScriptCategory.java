/*
 * Fixed script categories, each carrying the display name that AutomationScript stores in its
 * category column.
 */
package com.branovia.automation.tasks.entities;

import java.util.List;
import java.util.function.Consumer;

public enum AutomationScriptCategory {
    GENERAL("General"),
    INTERNAL_SCRIPT("Internal Script"),
    JETPATCH_COMMANDS("JetPatch Commands"),
    REBOOT("Reboot");

    private final String name;

    public String getName() {
        return name;
    }

    AutomationScriptCategory(String description) {
        this.name = description;
    }

    /**
     * Mutates and returns the same list, appending "General" at the end only when it is absent.
     * The list must be modifiable, so a list from Arrays.asList or List.of throws here.
     */
    public static List<String> addGeneralIfMissed(List<String> categories) {
        if(!categories.contains(GENERAL.getName())) {
            categories.add(GENERAL.getName());
        }

        return categories;
    }

    /**
     * The returned consumer writes this constant's name into each script it is given, for example
     * inside a forEach.
     */
    public Consumer<AutomationScript> createConsumerToApplyCategory() {
        return (automationScript) -> automationScript.setCategory(this);
    }
}
