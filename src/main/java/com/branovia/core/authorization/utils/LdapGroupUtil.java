/*
 * Extracts names and roles from collections of LDAP groups.
 */
package com.branovia.core.authorization.utils;

import com.branovia.model.LdapGroup;
import com.branovia.model.Role;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class LdapGroupUtil {

    /**
     * Returns an empty array for a null or empty collection; otherwise the names appear in the
     * collection's iteration order, one slot per group.
     */
    public String[] getNames(final Collection<LdapGroup> groups) {
        String[] result = new String[0];
        if (CollectionUtils.isNotEmpty(groups)) {
            result = new String[groups.size()];
            int i = 0;
            for (LdapGroup ldapGroup : groups) {
                result[i++] = ldapGroup.getName();
            }
        }

        return result;
    }

    public Collection<Role> collectRoles(final Collection<LdapGroup> ldapGroups) {
        // A HashSet, so a role shared by several groups appears once; unlike getNames, the loop
        // needs a non-null collection.
        Collection<Role> result = new HashSet<>();

        for (LdapGroup ldapGroup : ldapGroups) {
            result.addAll(ldapGroup.getRoles());
        }

        return result;
    }
}
