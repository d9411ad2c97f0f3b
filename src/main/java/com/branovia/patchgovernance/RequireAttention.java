/*
 * Defines the states that mark an endpoint as needing attention. Each state has a display name, an
 * optional filter key and a sort priority. A comparator orders states for display, and a lookup
 * turns a filter key back into its state.
 */
package com.branovia.patchgovernance;

import java.util.Comparator;

public enum RequireAttention {
    POWER_OFF("Powered Off", "poweredOff"),
    POWER_SUSPENDED("Power Suspended", "powerSuspended"),
    POWER_UNKNOWN("Power Unknown", "powerUnknown"),
    DISCONNECTED("Disconnected", "disconnected"),
    CONNECTOR_NOT_INSTALLED("Connector Not Installed", "connectorNotInstalled"),
    CONNECTOR_DOWN("Connector Down", "connectorDown"),
    INVALID_CREDENTIALS("Invalid Credentials", "invalidCredentials"),
    NOT_REACHABLE("Not Reachable", "notReachable"),
    UNTESTED_ENDPOINT("Untested Endpoint", "untestedEndpoint"),
    /**
     * Its filter key is null, so the lookup by filter key can never return this constant.
     */
    FAILED("Failed", null),
    POWERSHELL_VERSION_NOT_SUPPORTED("Unsupported PowerShell Version", "powershellVersionNotSupported"),
    SUSPENDED_BY_USER("Suspended By User", "suspendedByUser"),
    SUSPENDED_PENDING_REBOOT("Pending Reboot Suspension", "pendingRebootSuspension"),
    MAINTENANCE_WINDOW_REQUIRED("Maintenance Window Required", "maintenanceWindowRequired"),
    AWAITING_MAINTENANCE_WINDOW("Awaiting Maintenance Window", "awaitingMaintenanceWindow"),
    MAINTENANCE_WINDOW_EXPIRED("Maintenance Window Expired", "maintenanceWindowExpired"),
    NO_MAINTENANCE_ENTRY("No Maintenance Schedule Entry", "noMaintenanceEntry"),
    MAINTENANCE_WINDOW_TIMEOUT("Maintenance Window Timeout", "maintenanceWindowTimeout"),
    PENDING_USER_ACTION("Virtual Machine Froze", "virtualMachineFroze"),
    LOW_DISK_SPACE("Low Disk Space", "lowDiskSpace"),
    /**
     * These two constants have priority 1000 and every other constant has 0, so the comparator
     * places them ahead of all the rest.
     */
    UNKNOWN_ENDPOINT("Unknown Endpoint", "unknownEndpoint", 1000),
    PATCHING_INAPPLICABLE("Patching Inapplicable", "patchingInapplicable", 1000),
    ADVISORIES_NOT_EXIST("Advisories Not Exist", "advisoriesNotExist"),
    PACKAGES_NOT_EXIST("Packages Not Exist", "packagesNotExist"),
    //Configuration errors part
    WRONG_REPOSITORIES_CONFIGURATION("Wrong Repositories Configuration", "wrongRepositoriesConfiguration"),
    SUBSCRIPTION_MISSING("Subscription Missing", "subscriptionMissing"),
    POWERSHELL_POLICY_IS_NOT_COMPATIBLE("Unsupported PowerShell Execution Policy", "powershellPolicyIsNotCompatible"),
    WSUS_COMMUNICATION_PROBLEMS("WSUS Communication Problems", "wsusCommunicationProblems"),
    WSUS_AUTOMATIC_UPDATE_PROBLEMS("WSUS Automatic Update Problems", "wsusAutomaticUpdateProblems"),
    // Not error part
    UPDATING_ENDPOINT_GROUP("Updating Endpoint Group", "updatingEndpointGroup"),
    NO_EXEMPTIONS("No Exemptions", "noExemptions");

    private final String prettyName;
    private final String uiFilterRequestName;
    /**
     * Higher values sort earlier; the two-argument constructor sets it to 0.
     */
    private final int priority;

    RequireAttention(String prettyName, String uiFilterRequestName) {
         this(prettyName, uiFilterRequestName, 0);
    }

    RequireAttention(String prettyName, String uiFilterRequestName, int priority) {
        this.prettyName = prettyName;
        this.priority = priority;
        this.uiFilterRequestName = uiFilterRequestName;
    }

    public String getPrettyName(){
        return this.prettyName;
    }

    public String getUiFilterRequestName() {
        return uiFilterRequestName;
    }

    /**
     * Sorts by priority, highest first, then by display name in ascending string order. For
     * example, UNKNOWN_ENDPOINT (1000) comes before ADVISORIES_NOT_EXIST (0). Among the two 1000s,
     * "Patching Inapplicable" comes before "Unknown Endpoint", and among the 0s, "Connector Down"
     * comes before "Disconnected".
     */
    public static Comparator<RequireAttention> createComparator() {
        return Comparator.comparingInt((RequireAttention o) -> o.priority).reversed().thenComparing(o -> o.prettyName);
    }

    /**
     * Scans every constant in declaration order for an exact, case-sensitive match on the filter
     * key. It returns null for null, empty or unmatched input. The if statement has no braces and
     * governs the whole loop.
     */
    public static RequireAttention getEnumByUiFilterRequestName(String uiFilterRequestName){
        if(uiFilterRequestName != null && !uiFilterRequestName.isEmpty())
            for(RequireAttention ra: RequireAttention.values()){
                if(uiFilterRequestName.equals(ra.uiFilterRequestName))
                    return ra;
            }
        return null;
    }
}
