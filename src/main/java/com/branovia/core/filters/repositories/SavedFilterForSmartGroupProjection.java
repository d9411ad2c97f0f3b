/*
 * Spring Data interface projection of a saved filter, used as the result type of repository
 * finders for smart groups. Each getter maps to a property of the same name, and the nested
 * interfaces narrow the creator, updater, computer groups and scoped users or groups down to ids
 * and a few user fields.
 */
package com.branovia.core.filters.repositories;

import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilterType;

import java.util.List;

public interface SavedFilterForSmartGroupProjection {
    Long getId();
    String getName();
    String getDescription();
    SavedFilterType getType();
    GroupStatus getStatus();
    Boolean getForPatching();
    AppUserProjection getCreator();
    AppUserProjection getUpdatedBy();
    String getFilter();
    List<ComputerGroupsProjection> getComputerGroups();
    List<ScopedUserProjection> getScopedUsers();
    List<ScopedLdapUserProjection> getScopedLdapGroups();

    /**
     * Shape used for both the creator and the last updater.
     */
    interface AppUserProjection {
        Long getId();
        String getUsername();
        String getFirstName();
        String getLastName();
    }

    /**
     * Associated entities here are reduced to their ids only.
     */
    interface ComputerGroupsProjection {
        Long getId();
    }
    interface ScopedUserProjection {
        Long getId();
    }
    interface ScopedLdapUserProjection {
        Long getId();
    }
}
