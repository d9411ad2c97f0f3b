/*
 * Lists the operating systems supported for management and ties each one to a scan-script file
 * name, the script type that runs it, an OsFamily and an OsName. Getters expose these four values,
 * which are set once by the constructor. The AutomationTask is the one field the constructor
 * leaves unset, so it starts null and is filled later through setTask. Enum constants are single
 * shared instances, so a task set on one constant is seen by every caller that uses that constant.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;

public enum SupportedOsForMgmt {
    /**
     * These ten Linux distributions all share linux_updates_scan.sh; Ubuntu and Debian below each
     * use their own script.
     */
    LINUX_RED_HAT("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_RED_HAT_ENTERPRISE),
    LINUX_CENTOS("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_CENTOS),
    LINUX_ALMA("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_ALMA),
    LINUX_ROCKY("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_ROCKY),
    LINUX_ORACLE_6X("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_ORACLE_6_X),
    LINUX_ORACLE_7X("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_ORACLE_7_X),
    LINUX_ORACLE_8X("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_ORACLE_8_X),
    LINUX_ORACLE_9X("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_ORACLE_9_X),
    LINUX_AMAZON("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_AMAZON),
    LINUX_SUSE("linux_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_SUSE),
    LINUX_UBUNTU("ubuntu_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_UBUNTU),
    LINUX_DEBIAN("debian_updates_scan.sh", AutomationScriptType.SH, OsFamily.LINUX, OsName.LINUX_DEBIAN),
    /**
     * Solaris and AIX map to OsName values that cover the whole family rather than single
     * releases.
     */
    SOLARIS("solaris_updates_scan.sh", AutomationScriptType.SH, OsFamily.SOLARIS, OsName.ALL_SOLARIS),
    AIX("aix_updates_scan.sh", AutomationScriptType.SH, OsFamily.AIX, OsName.ALL_AIX),
    /**
     * Windows is the only constant with a PS1 script; every other constant uses SH.
     */
    WINDOWS("windows_updates_scan.ps1", AutomationScriptType.PS1, OsFamily.WINDOWS, OsName.ALL_WINDOWS);


    /**
     * osName is the only final field, and of the rest only task has a setter.
     */
    private final OsName osName;
    private OsFamily osFamily;
    private String scriptName;
    private AutomationTask task;
    private AutomationScriptType scriptType;
    SupportedOsForMgmt(final String scriptName, final AutomationScriptType scriptType, final OsFamily osFamily, final OsName osName) {
        this.scriptName = scriptName;
        this.scriptType = scriptType;
        this.osFamily = osFamily;
        this.osName = osName;
    }

    public OsFamily getOsFamily() {
        return osFamily;
    }

    public OsName getOsName() {
        return osName;
    }

    public String getScriptName() {
        return scriptName;
    }

    public AutomationScriptType getScriptType() {
        return scriptType;
    }

    /**
     * Returns null until setTask has been called on this constant.
     */
    public AutomationTask getTask() {
        return task;
    }

    public void setTask(final AutomationTask task) {
        this.task = task;
    }
}
