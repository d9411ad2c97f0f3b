/*
 * Immutable snapshot of which endpoints and saved filters a user may reach, with flags for
 * forbidden access, smart group management and viewing every server.
 */
package com.branovia.automation.tasks.services;

import java.util.Collections;
import java.util.Set;

public class UserEndpointsScope {
    private final boolean managesSmartGroups;
    private final boolean isForbidden;
    private final boolean canViewAllServers;
    private final Set<Long> epIds;
    private final Set<Long> savedFilters;
    private final long userId;

    public UserEndpointsScope(final long userId, final boolean managesSmartGroups, final boolean isForbidden,
                              final Set<Long> epIds, final Set<Long> savedFilters, boolean canViewAllServers) {
        this.userId = userId;
        this.managesSmartGroups = managesSmartGroups;
        this.isForbidden = isForbidden;
        this.canViewAllServers = canViewAllServers;
        // A null endpoint set stays null, unlike savedFilters, so callers must tell "no set given"
        // apart from an empty set.
        this.epIds = epIds == null ? null : Collections.unmodifiableSet(epIds);
        // Null saved filters become an empty set, so getSavedFilters never returns null. Both sets
        // are read-only views, so later changes to the caller's original set still show through.
        this.savedFilters = savedFilters == null ? Collections.emptySet() : Collections.unmodifiableSet(savedFilters);
    }

    public boolean managesSmartGroups() {
        return managesSmartGroups;
    }

    public boolean isForbidden() {
        return isForbidden;
    }

    public Set<Long> getEpIds() {
        return epIds;
    }

    public Set<Long> getSavedFilters() {
        return savedFilters;
    }

    public long getUserId() {
        return userId;
    }

    public boolean canViewAllServers() {
        return canViewAllServers;
    }
}
