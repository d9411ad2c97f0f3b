/*
 * Kinds of compliance exception, each with a display label; only TOOL_AS_PACKAGE sets one, and the
 * rest derive it from the constant name.
 */
package com.branovia.management.compliance.exceptions.entities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public enum ComplianceExceptionType {
    TOOL_AS_PACKAGE("Package state"),
    WRONG_TOOL_VERSION,
    WRONG_TOOL_SERVICE,
    TOOL_NOT_INSTALLED,
    TOOL_SHOULD_NOT_BE_INSTALLED,
    TOOL_STOPPED,
    TOOL_FAILED,
    TOOL_HEALTH_WARNING,
    TOOL_NOT_REGISTERED,
    TOOL_REGISTRATION_FAILED,
    CONFIGURATION_GROUPS_MISMATCH;

    private String displayName;

    ComplianceExceptionType() {
        //defult constructor
    }

    ComplianceExceptionType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        if (StringUtils.isEmpty(displayName)) {
            // For example, WRONG_TOOL_VERSION is lowercased and capitalized after each underscore
            // to Wrong_Tool_Version, then the underscores become spaces: Wrong Tool Version.
            return WordUtils.capitalizeFully(name(), new char[]{'_'}).replace("_", " ");
        }

        return displayName;
    }
}
