/*
 * Actions an agent task can carry, each with a query-field name and two flags set through its
 * constructor. Most constants use the no-argument constructor, so both flags are false; REGISTER,
 * DEREGISTER and SET_GROUPS set only backendAction, and RECONFIGURE_VLINK sets only
 * doOnlyOnDependeeSuccess. Because toString turns underscores into spaces, its text equals the
 * query-field name of every constant.
 */
package com.branovia.model.shared;

import com.branovia.queryengine.annotations.EnumValueQueryField;

public enum AgentTaskAction {

    @EnumValueQueryField(name = "NONE")
    NONE,
    @EnumValueQueryField(name = "START")
    START,
    @EnumValueQueryField(name = "STOP")
    STOP,
    @EnumValueQueryField(name = "RESTART")
    RESTART,
    @EnumValueQueryField(name = "REGISTER")
    REGISTER(true,false),
    @EnumValueQueryField(name = "DEREGISTER")
    DEREGISTER(true,false),

    @EnumValueQueryField(name = "REMOVE")
    REMOVE,
    @EnumValueQueryField(name = "REMOVE VLINK")
    REMOVE_VLINK,
    @EnumValueQueryField(name = "INSTALL VLINK")
    INSTALL_VLINK,
    @EnumValueQueryField(name = "UPGRADE VLINK")
    UPGRADE_VLINK,
    @EnumValueQueryField(name = "UPGRADE LOADER")
    UPGRADE_LOADER,
    @EnumValueQueryField(name = "RECONFIGURE VLINK")
    RECONFIGURE_VLINK(false,true),
    @EnumValueQueryField(name = "UPDATE STATE")
    UPDATE_STATE,
    @EnumValueQueryField(name = "REMOVE SERVER")
    REMOVE_SERVER,
    @EnumValueQueryField(name = "RUN SCRIPT")
    RUN_SCRIPT,
    @EnumValueQueryField(name = "RUN AUTOMATION TASK")
    RUN_AUTOMATION_TASK,
    @EnumValueQueryField(name = "SET GROUPS")
    SET_GROUPS(true,false),
    @EnumValueQueryField(name = "INVOKE RUNNABLE")
    INVOKE_RUNNABLE,
    @EnumValueQueryField(name = "MARK FOR REMOVAL")
    MARK_FOR_REMOVAL,
    @EnumValueQueryField(name = "TAKEOVER")
    TAKEOVER,
    @EnumValueQueryField(name = "UPDATE VAGENT CONFIG ID")
    UPDATE_VAGENT_CONFIG_ID,
    @EnumValueQueryField(name = "NOTIFY REBOOT")
    NOTIFY_REBOOT,
    @EnumValueQueryField(name = "PRE PATCHING NOTIFICATION")
    PRE_PATCHING_NOTIFICATION;

    /**
     * True only for REGISTER, DEREGISTER and SET_GROUPS; read through isBackendAction.
     */
    private final boolean backendAction;
    /**
     * True only for RECONFIGURE_VLINK; read through isDoOnlyOnDependeeSuccess.
     */
    private final boolean doOnlyOnDependeeSuccess;

    @Override
    public String toString() {
        // replaceAll takes a regex, but an underscore has no special meaning in one, so every
        // underscore becomes a space: REMOVE_VLINK gives REMOVE VLINK. Code that turns this text
        // back into a constant with valueOf must restore the underscores first, or valueOf throws.
        return super.toString().replaceAll("_", " ");
    }

    /**
     * The flags are positional, first backendAction and then doOnlyOnDependeeSuccess, so swapping
     * the arguments at a constant changes its meaning without any error.
     */
    AgentTaskAction(boolean backendAction, boolean doOnlyOnDependeeSuccess) {
        this.backendAction = backendAction;
        this.doOnlyOnDependeeSuccess = doOnlyOnDependeeSuccess;
    }

    /**
     * Default for constants declared without arguments, leaving both flags false.
     */
    AgentTaskAction() {
        this(false, false);
    }

    public boolean isBackendAction() {
        return backendAction;
    }

    public boolean isDoOnlyOnDependeeSuccess() {
        return doOnlyOnDependeeSuccess;
    }
}
