/*
 * Holds one integer count per reason an endpoint needs attention, plus a suspension object, and is
 * read and written through chained setters and plain getters. Two getters carry explicit JSON
 * names, so those keys differ from the field names. toRequireAttentionList turns every positive
 * count into one RequireAttention constant, can order most of them with
 * RequireAttention.createComparator, and always appends the updating-group reason last.
 * exemptionExists builds that same list unsorted and only checks whether it is empty. The only
 * state involved is the instance's own fields, and no method needs to be called before another.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.branovia.patchgovernance.RequireAttention;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-reason counts of endpoints that need attention. An int field left unset is 0, which counts
 * as "none", and every setter returns this so calls can be chained.
 */
public class RequireAttentionComplianceDto {
    /**
     * Maps to UNKNOWN_ENDPOINT. For this and every other count, the list only asks whether the
     * value is above zero, so 1 and 500 give the same result.
     */
    private int unknownEndpoint;
    private int patchingInapplicable;
    private int powerUnknown;
    /**
     * Not read by toRequireAttentionList, so it has no effect on exemptionExists.
     */
    private ComputerSuspensionDto suspension;
    /**
     * Maps to SUSPENDED_BY_USER. This count is separate from the suspension object, and only this
     * count affects the list.
     */
    private int suspendedByUser;
    /**
     * The list reads this as PENDING_USER_ACTION, while its JSON key comes from the annotated
     * getter, so the same count has two different names.
     */
    private int pendingUserAction;
    private int notReachable;
    private int connectorNotInstalled;
    private int untestedEndpoint;
    private int powershellVersionNotSupported;
    private int lowDiskSpace;
    /**
     * Handled apart from the other counts: its entry is added after sorting, so it is always last
     * in the list.
     */
    private int updatingEndpointGroup;
    /**
     * Maps to POWER_OFF. Its check is the first one, so it heads the unsorted list whenever it is
     * positive.
     */
    private int poweredOff;
    private int disconnected;
    private int connectorDown;
    private int invalidCredentials;
    private int awaitingMaintenanceWindow;
    private int maintenanceWindowRequired;
    private int powerSuspended;
    private int failed;
    private int maintenanceWindowExpired;
    private int advisoriesNotExist;
    private int packagesNotExist;
    private int wrongRepositoriesConfiguration;
    private int subscriptionMissing;
    private int powershellPolicyIsNotCompatible;
    /**
     * Maps to WSUS_COMMUNICATION_PROBLEMS, and its JSON key is set by the annotated getter.
     */
    private int wuaCommunicationProblem;
    private int maintenanceWindowTimeout;
    private int noMaintenanceEntry;
    /**
     * Maps to SUSPENDED_PENDING_REBOOT; the field name and the constant name differ.
     */
    private int pendingRebootSuspension;
    /**
     * Maps to WSUS_AUTOMATIC_UPDATE_PROBLEMS. Its check is the last one before the optional sort.
     */
    private int automaticUpdatePolicyProblem;

    /**
     * No setter here checks its input, so negative values are stored as given and later behave
     * like zero. Each setter returns the same instance, as in new
     * RequireAttentionComplianceDto().setPoweredOff(2).setFailed(1).
     */
    public RequireAttentionComplianceDto setUnknownEndpoint(final int unknownEndpoint) {
        this.unknownEndpoint = unknownEndpoint;

        return this;
    }

    public int getUnknownEndpoint() {
        return unknownEndpoint;
    }

    public RequireAttentionComplianceDto setPatchingInapplicable(final int patchingInapplicable) {
        this.patchingInapplicable = patchingInapplicable;
        return this;
    }

    public int getPatchingInapplicable() {
        return patchingInapplicable;
    }

    public int getPowerUnknown() {
        return powerUnknown;
    }

    public RequireAttentionComplianceDto setPowerUnknown(int powerUnknown) {
        this.powerUnknown = powerUnknown;
        return this;
    }

    public ComputerSuspensionDto getSuspension() {
        return suspension;
    }

    /**
     * Stores the reference it is given, null included, without copying it. getSuspension hands
     * back that same reference.
     */
    public RequireAttentionComplianceDto setSuspension(ComputerSuspensionDto suspension) {
        this.suspension = suspension;
        return this;
    }

    public int getSuspendedByUser() {
        return suspendedByUser;
    }

    public RequireAttentionComplianceDto setSuspendedByUser(int suspendedByUser) {
        this.suspendedByUser = suspendedByUser;
        return this;
    }

    /**
     * Serialized as "virtualMachineFroze" rather than the name derived from the getter. Renaming
     * this method leaves the JSON name unchanged, but removing the annotation changes it.
     */
    @JsonProperty("virtualMachineFroze")
    public int getPendingUserAction() {
        return pendingUserAction;
    }

    public RequireAttentionComplianceDto setPendingUserAction(int pendingUserAction) {
        this.pendingUserAction = pendingUserAction;
        return this;
    }

    public int getNotReachable() {
        return notReachable;
    }

    public RequireAttentionComplianceDto setNotReachable(int notReachable) {
        this.notReachable = notReachable;
        return this;
    }

    public int getConnectorNotInstalled() {
        return connectorNotInstalled;
    }

    public RequireAttentionComplianceDto setConnectorNotInstalled(int connectorNotInstalled) {
        this.connectorNotInstalled = connectorNotInstalled;
        return this;
    }

    public int getUntestedEndpoint() {
        return untestedEndpoint;
    }

    public RequireAttentionComplianceDto setUntestedEndpoint(int untestedEndpoint) {
        this.untestedEndpoint = untestedEndpoint;
        return this;
    }

    public int getPowershellVersionNotSupported() {
        return powershellVersionNotSupported;
    }

    public RequireAttentionComplianceDto setPowershellVersionNotSupported(int powershellVersionNotSupported) {
        this.powershellVersionNotSupported = powershellVersionNotSupported;
        return this;
    }

    public int getLowDiskSpace() {
        return lowDiskSpace;
    }

    public RequireAttentionComplianceDto setLowDiskSpace(int lowDiskSpace) {
        this.lowDiskSpace = lowDiskSpace;
        return this;
    }

    /**
     * Read once in toRequireAttentionList, after the sort, which is how this reason also counts
     * toward exemptionExists.
     */
    public int getUpdatingEndpointGroup() {
        return updatingEndpointGroup;
    }

    public RequireAttentionComplianceDto setUpdatingEndpointGroup(int updatingEndpointGroup) {
        this.updatingEndpointGroup = updatingEndpointGroup;
        return this;
    }

    public int getPoweredOff() {
        return poweredOff;
    }

    public RequireAttentionComplianceDto setPoweredOff(int poweredOff) {
        this.poweredOff = poweredOff;
        return this;
    }

    public int getDisconnected() {
        return disconnected;
    }

    public RequireAttentionComplianceDto setDisconnected(int disconnected) {
        this.disconnected = disconnected;
        return this;
    }

    public int getConnectorDown() {
        return connectorDown;
    }

    public RequireAttentionComplianceDto setConnectorDown(int connectorDown) {
        this.connectorDown = connectorDown;
        return this;
    }

    public int getInvalidCredentials() {
        return invalidCredentials;
    }

    public RequireAttentionComplianceDto setInvalidCredentials(int invalidCredentials) {
        this.invalidCredentials = invalidCredentials;
        return this;
    }

    public int getAwaitingMaintenanceWindow() {
        return awaitingMaintenanceWindow;
    }

    public RequireAttentionComplianceDto setAwaitingMaintenanceWindow(int awaitingMaintenanceWindow) {
        this.awaitingMaintenanceWindow = awaitingMaintenanceWindow;
        return this;
    }

    public int getMaintenanceWindowRequired() {
        return maintenanceWindowRequired;
    }

    public RequireAttentionComplianceDto setMaintenanceWindowRequired(int maintenanceWindowRequired) {
        this.maintenanceWindowRequired = maintenanceWindowRequired;
        return this;
    }

    public int getPowerSuspended() {
        return powerSuspended;
    }

    public RequireAttentionComplianceDto setPowerSuspended(int powerSuspended) {
        this.powerSuspended = powerSuspended;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public RequireAttentionComplianceDto setFailed(int failed) {
        this.failed = failed;
        return this;
    }

    public int getMaintenanceWindowExpired() {
        return maintenanceWindowExpired;
    }

    public RequireAttentionComplianceDto setMaintenanceWindowExpired(int maintenanceWindowExpired) {
        this.maintenanceWindowExpired = maintenanceWindowExpired;
        return this;
    }

    public int getAdvisoriesNotExist() {
        return advisoriesNotExist;
    }

    public RequireAttentionComplianceDto setAdvisoriesNotExist(int advisoriesNotExist) {
        this.advisoriesNotExist = advisoriesNotExist;
        return this;
    }

    public int getPackagesNotExist() {
        return packagesNotExist;
    }

    public RequireAttentionComplianceDto setPackagesNotExist(int packagesNotExist) {
        this.packagesNotExist = packagesNotExist;
        return this;
    }

    public int getWrongRepositoriesConfiguration() {
        return wrongRepositoriesConfiguration;
    }

    public RequireAttentionComplianceDto setWrongRepositoriesConfiguration(int wrongRepositoriesConfiguration) {
        this.wrongRepositoriesConfiguration = wrongRepositoriesConfiguration;
        return this;
    }

    public int getSubscriptionMissing() {
        return subscriptionMissing;
    }

    public RequireAttentionComplianceDto setSubscriptionMissing(int subscriptionMissing) {
        this.subscriptionMissing = subscriptionMissing;

        return this;
    }

    public int getPowershellPolicyIsNotCompatible() {
        return powershellPolicyIsNotCompatible;
    }

    public RequireAttentionComplianceDto setPowershellPolicyIsNotCompatible(int powershellPolicyIsNotCompatible) {
        this.powershellPolicyIsNotCompatible = powershellPolicyIsNotCompatible;
        return this;
    }

    /**
     * Gives an explicit JSON name; the getter alone would yield "wuaCommunicationProblem". Clients
     * depend on the exact casing.
     */
    @JsonProperty("wUACommunicationProblem")
    public int getWuaCommunicationProblem() {
        return wuaCommunicationProblem;
    }

    public RequireAttentionComplianceDto setWuaCommunicationProblem(int wuaCommunicationProblem) {
        this.wuaCommunicationProblem = wuaCommunicationProblem;

        return this;
    }

    public int getAutomaticUpdatePolicyProblem() {
        return automaticUpdatePolicyProblem;
    }

    public RequireAttentionComplianceDto setAutomaticUpdatePolicyProblem(int automaticUpdatePolicyProblem) {
        this.automaticUpdatePolicyProblem = automaticUpdatePolicyProblem;
        return this;
    }

    public int getMaintenanceWindowTimeout() {
        return maintenanceWindowTimeout;
    }

    public RequireAttentionComplianceDto setMaintenanceWindowTimeout(int maintenanceWindowTimeout) {
        this.maintenanceWindowTimeout = maintenanceWindowTimeout;

        return this;
    }

    /**
     * Counts here map to NO_MAINTENANCE_ENTRY. Unlike its neighbours, this pair declares the
     * setter before the getter, which has no effect on behaviour.
     */
    public RequireAttentionComplianceDto setNoMaintenanceEntry(int noMaintenanceEntry) {
        this.noMaintenanceEntry = noMaintenanceEntry;

        return this;
    }

    public int getNoMaintenanceEntry() {
        return noMaintenanceEntry;
    }

    public int getPendingRebootSuspension() {
        return pendingRebootSuspension;
    }

    public RequireAttentionComplianceDto setPendingRebootSuspension(int pendingRebootSuspension) {
        this.pendingRebootSuspension = pendingRebootSuspension;

        return this;
    }

    /**
     * Adds one reason per count above zero. Zero and negative counts are skipped, and the size of
     * a count is not carried over. With sort false, the list follows the order of the checks
     * below; with sort true, the comparator's order applies. Either way UPDATING_ENDPOINT_GROUP
     * comes last. An all-zero DTO returns an empty list.
     */
    public List<RequireAttention> toRequireAttentionList(boolean sort) {
        // A new list is built on every call, so the caller owns it and may change it without
        // touching this DTO.
        final List<RequireAttention> requireAttentionList = new ArrayList<>();

        // The order of these checks sets the unsorted output, e.g. poweredOff=3 and failed=1 give
        // [POWER_OFF, FAILED].
        if (getPoweredOff() > 0) {
            requireAttentionList.add(RequireAttention.POWER_OFF);
        }
        if (getPowerSuspended() > 0) {
            requireAttentionList.add(RequireAttention.POWER_SUSPENDED);
        }
        if (getPowerUnknown() > 0) {
            requireAttentionList.add(RequireAttention.POWER_UNKNOWN);
        }
        if (getDisconnected() > 0) {
            requireAttentionList.add(RequireAttention.DISCONNECTED);
        }
        if (getConnectorNotInstalled() > 0) {
            requireAttentionList.add(RequireAttention.CONNECTOR_NOT_INSTALLED);
        }
        if (getConnectorDown() > 0) {
            requireAttentionList.add(RequireAttention.CONNECTOR_DOWN);
        }
        if (getInvalidCredentials() > 0) {
            requireAttentionList.add(RequireAttention.INVALID_CREDENTIALS);
        }
        if (getNotReachable() > 0) {
            requireAttentionList.add(RequireAttention.NOT_REACHABLE);
        }
        if (getUntestedEndpoint() > 0) {
            requireAttentionList.add(RequireAttention.UNTESTED_ENDPOINT);
        }
        if (getFailed() > 0) {
            requireAttentionList.add(RequireAttention.FAILED);
        }
        if (getSuspendedByUser() > 0) {
            requireAttentionList.add(RequireAttention.SUSPENDED_BY_USER);
        }
        // The getter name and the constant differ here: pendingRebootSuspension adds
        // SUSPENDED_PENDING_REBOOT.
        if (getPendingRebootSuspension() > 0) {
            requireAttentionList.add(RequireAttention.SUSPENDED_PENDING_REBOOT);
        }
        if (getMaintenanceWindowRequired() > 0) {
            requireAttentionList.add(RequireAttention.MAINTENANCE_WINDOW_REQUIRED);
        }
        if (getMaintenanceWindowExpired() > 0) {
            requireAttentionList.add(RequireAttention.MAINTENANCE_WINDOW_EXPIRED);
        }
        if (getNoMaintenanceEntry() > 0) {
            requireAttentionList.add(RequireAttention.NO_MAINTENANCE_ENTRY);
        }
        if (getMaintenanceWindowTimeout() > 0) {
            requireAttentionList.add(RequireAttention.MAINTENANCE_WINDOW_TIMEOUT);
        }
        if (getAwaitingMaintenanceWindow() > 0) {
            requireAttentionList.add(RequireAttention.AWAITING_MAINTENANCE_WINDOW);
        }
        // This check uses the same count that JSON calls virtualMachineFroze, but it adds
        // PENDING_USER_ACTION.
        if (getPendingUserAction() > 0) {
            requireAttentionList.add(RequireAttention.PENDING_USER_ACTION);
        }
        if (getPowershellVersionNotSupported() > 0) {
            requireAttentionList.add(RequireAttention.POWERSHELL_VERSION_NOT_SUPPORTED);
        }
        if (getLowDiskSpace() > 0) {
            requireAttentionList.add(RequireAttention.LOW_DISK_SPACE);
        }
        if (getUnknownEndpoint() > 0) {
            requireAttentionList.add(RequireAttention.UNKNOWN_ENDPOINT);
        }
        // From here to the WSUS checks, each count adds its reason in declaration order. With sort
        // false, for example, advisoriesNotExist=1 and subscriptionMissing=4 give
        // [ADVISORIES_NOT_EXIST, SUBSCRIPTION_MISSING].
        if (getPatchingInapplicable() > 0) {
            requireAttentionList.add(RequireAttention.PATCHING_INAPPLICABLE);
        }
        if (getAdvisoriesNotExist() > 0) {
            requireAttentionList.add(RequireAttention.ADVISORIES_NOT_EXIST);
        }
        if (getPackagesNotExist() > 0) {
            requireAttentionList.add(RequireAttention.PACKAGES_NOT_EXIST);
        }
        if (getWrongRepositoriesConfiguration() > 0) {
            requireAttentionList.add(RequireAttention.WRONG_REPOSITORIES_CONFIGURATION);
        }
        if (getSubscriptionMissing() > 0) {
            requireAttentionList.add(RequireAttention.SUBSCRIPTION_MISSING);
        }
        if (getPowershellPolicyIsNotCompatible() > 0) {
            requireAttentionList.add(RequireAttention.POWERSHELL_POLICY_IS_NOT_COMPATIBLE);
        }
        // The field and enum names differ here: this count maps to WSUS_COMMUNICATION_PROBLEMS.
        if (getWuaCommunicationProblem() > 0) {
            requireAttentionList.add(RequireAttention.WSUS_COMMUNICATION_PROBLEMS);
        }
        // This count maps to WSUS_AUTOMATIC_UPDATE_PROBLEMS.
        if (getAutomaticUpdatePolicyProblem() > 0) {
            requireAttentionList.add(RequireAttention.WSUS_AUTOMATIC_UPDATE_PROBLEMS);
        }
        // Only the reasons added so far are sorted. Anything added after this point keeps its
        // position whatever the comparator says.
        if (sort) {
            // List.sort is stable, but every check above adds a different constant, so at most 29
            // distinct entries reach this point and ties between equal entries cannot arise.
            requireAttentionList.sort(RequireAttention.createComparator());
        }

        // Appended after the sort so this entry stays at the end even when sort is true.
        if (getUpdatingEndpointGroup() > 0) {
            // Worked case: with poweredOff=1, failed=2, updatingEndpointGroup=5 and sort true, the
            // comparator orders POWER_OFF and FAILED, and then UPDATING_ENDPOINT_GROUP is appended
            // as the third and final entry.
            requireAttentionList.add(RequireAttention.UPDATING_ENDPOINT_GROUP);
        }

        // The result is never null. It holds one entry per positive int field, up to 30, and is
        // empty when no count is positive.
        return requireAttentionList;
    }

    /**
     * True when any mapped count is positive, including updatingEndpointGroup; only
     * updatingEndpointGroup=1 already gives true. Passes false because order does not matter for a
     * size check, so the comparator is skipped.
     */
    public boolean exemptionExists() {
        // The list is rebuilt on each call rather than cached, so later setter calls are always
        // reflected. For example, lowDiskSpace=-1 with every other count zero gives false, and so
        // does a DTO whose only data is a suspension object.
        return toRequireAttentionList(false).size() > 0;
    }

}
