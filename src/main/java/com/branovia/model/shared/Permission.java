/*
 * Enumerates permissions, each with a human-readable label and the name of the section it is
 * grouped under. Several permissions share a section, and an empty section name means the
 * permission is ungrouped.
 */
package com.branovia.model.shared;

public enum Permission {
    VIEW_ACTIVITIES("View activities", ""),
    VIEW_LOGS_AND_ALERTS("View logs and alerts", ""),
    MANAGE_SETTINGS("Manage general settings", "Administration"),
    MANAGE_USERS("Manage users", "Administration"),
    MANAGE_LIBRARY("Edit management services", ""),
    MANAGE_DISCOVERY_SOURCE("Manage server inventory", "Administration"),
    CREATE_EDIT_RULES("Create rules, edit own rules", "Manage Policy Rules"),
    EDIT_ALL_RULES("Edit any rule (restricted to tools permissions)", "Manage Policy Rules"),
    MANAGE_TAGS("Edit tags", "Manage Tags"),
    ASSIGN_TAGS("Assign tags", "Manage Tags"),
    MANAGE_GLOBAL_ACCOUNTS("Edit public accounts", "Administration"),
    ASSIGN_GLOBAL_ACCOUNTS("Assign public accounts to servers", "Administration"),
    MANAGE_GLOBAL_SMART_GROUPS("Smart groups administration", "Administration"),
    ACCESS_LOGS("View server logs", ""),
    APPLY_SERVICE("Apply Services", "Operate management services"),
    START_AND_STOP_SERVICE("Start/Stop Service", "Operate management services"),
    CREATE_SCRIPT_TASK("Create scripts and tasks", "Operate management services"),
    EDIT_SCRIPT_TASK("Edit scripts and tasks", "Operate management services"),
    DELETE_SCRIPT_TASK("Delete scripts and tasks", "Operate management services"),
    COPY_TASK("Copy tasks", "Operate management services"),
    DOWNLOAD_SCRIPT("Download scripts", "Operate management services"),
    RUN_TASK("Run tasks", "Operate management services"),
    CANCEL_TASK("Cancel tasks", "Operate management services");


    private final String displayName;
    private final String sectionName;

    /**
     * The first argument becomes displayName. The second is the empty string for ungrouped
     * constants such as VIEW_ACTIVITIES and is never null among the constants above.
     */
    Permission(String name, String sectionName) {
        this.displayName = name;
        this.sectionName = sectionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the empty string, not null, for ungrouped permissions; equal strings such as
     * "Administration" mark members of one section.
     */
    public String getSectionName() {
        return sectionName;
    }
}
