/*
 * Bundles what a recursive group lookup carries from level to level: the server, the membership
 * search runner, the set of resolved groups, the set of group DNs already collected, and a depth
 * limit.
 */
package com.branovia.core.ldap.entities;

import com.branovia.core.ldap.utils.LdapSearchRunner;
import com.branovia.model.LdapGroup;
import com.branovia.model.LdapServer;

import java.util.Set;

public class RecursiveSearchState {
    public final LdapServer server;
    public final LdapSearchRunner<LdapGroupMembership> searchRunner;
    public final Set<LdapGroup> allGroups;
    /**
     * Both sets are stored as given, not copied, so every holder of this state adds to the same
     * collections.
     */
    public final Set<String> allCollectedGroupDistinguishedNames;
    public final int maxDepth;


    public RecursiveSearchState(LdapServer server, LdapSearchRunner<LdapGroupMembership> searchRunner, Set<LdapGroup> allGroups, Set<String> allCollectedGroupDistinguishedNames, int maxDepth) {
        this.server = server;
        this.searchRunner = searchRunner;
        this.allGroups = allGroups;
        this.allCollectedGroupDistinguishedNames = allCollectedGroupDistinguishedNames;
        this.maxDepth = maxDepth;
    }

}
