/*
 * Describes one LDAP search for computer entries. It carries the filter string and turns each
 * result's attributes into an ActiveDirectoryComputer through ActiveDirectoryHelper.
 */
package com.branovia.management.discovery.ldap;

import com.branovia.core.ldap.entities.LdapSearch;
import com.branovia.management.discovery.ldap.entities.ActiveDirectoryComputer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class LdapComputerSearch implements LdapSearch<ActiveDirectoryComputer> {
    /**
     * Default filter, used by the no-argument constructor until setSearchFilter replaces it.
     */
    private String searchFilter = "(objectCategory=Computer)";


    public LdapComputerSearch() {
    }

    public LdapComputerSearch(String query) {
        this.searchFilter = query;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public String getSearchFilter() {
        return searchFilter;
    }


    @Override
    public ActiveDirectoryComputer toResult(Attributes attributes) throws NamingException {
        ActiveDirectoryComputer activeDirectoryComputer = new ActiveDirectoryComputer();
        try {
            ActiveDirectoryHelper attributeHelper = ActiveDirectoryHelper.INSTANCE;
            NamingEnumeration<? extends Attribute> all = attributes.getAll();
            while (all.hasMoreElements()) {
                Attribute next = all.next();
                // Attribute.get() yields only the first value of a multi-valued attribute. IDs
                // with no annotated field are skipped by the helper.
                attributeHelper.setFieldByAttributeName(activeDirectoryComputer, next.getID(), next.get());
            }
        } catch (Exception e) {
            // Any failure, including reflection and conversion errors, surfaces unchecked, so one
            // bad attribute aborts the whole entry.
            throw new RuntimeException(e);
        }
        return activeDirectoryComputer;
    }
}
