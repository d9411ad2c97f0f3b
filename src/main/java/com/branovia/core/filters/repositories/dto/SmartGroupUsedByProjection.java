/*
 * Read-only view of a saved filter's id and filter text with its computer groups, scoped users and
 * scoped LDAP groups, each exposed through a nested interface carrying only a few fields.
 */
package com.branovia.core.filters.repositories.dto;

import java.util.List;

public interface SmartGroupUsedByProjection {
    interface ScopedUserProjection {
        Long getId();
        String getUsername();
    }

    interface ScopedLdapUserProjection {
        Long getId();
        String getName();
    }

    interface ComputerGroupsProjection {
        Long getId();
    }

    Long getId();
    String getFilter();
    List<ComputerGroupsProjection> getComputerGroups();
    List<ScopedUserProjection> getScopedUsers();
    List<ScopedLdapUserProjection> getScopedLdapGroups();
}
