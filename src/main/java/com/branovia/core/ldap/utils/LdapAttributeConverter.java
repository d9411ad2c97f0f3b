/*
 * Maps the attributes of one directory search result to an LdapUser, reading each value through
 * ActiveDirectoryUtils.
 */
package com.branovia.core.ldap.utils;

import com.google.common.base.Strings;
import com.branovia.model.LdapUser;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapAttributeConverter {

    @Autowired
    private ActiveDirectoryUtils activeDirectoryUtils;

    public LdapUser toLdapUser(Attributes attributes) throws NamingException {

        // An entry without a usable objectSid yields null instead of a user, so callers must
        // handle null.
        String objectSid = activeDirectoryUtils.getObjectSid(attributes);
        if (Strings.isNullOrEmpty(objectSid)) {
            return null;
        }

        LdapUser user = new LdapUser();
        user.setObjectSid(objectSid);
        user.setUserPrincipalName(activeDirectoryUtils.getStringAttribute(attributes, "userPrincipalName"));
        user.setSamAccountName(activeDirectoryUtils.getStringAttribute(attributes, "sAMAccountName"));
        // Prefers distinguishedName and falls back to a dn attribute when the former is missing or
        // not a String.
        String dn = activeDirectoryUtils.getStringAttribute(attributes, "distinguishedName");
        if (dn == null) {
            dn = activeDirectoryUtils.getStringAttribute(attributes, "dn");
        }
        user.setDistinguishedName(dn);
        user.setFirstName(activeDirectoryUtils.getStringAttribute(attributes, "givenName"));
        user.setLastName(activeDirectoryUtils.getStringAttribute(attributes, "sn"));
        user.setDisplayName(activeDirectoryUtils.getStringAttribute(attributes, "displayname"));
        user.setEmail(activeDirectoryUtils.getStringAttribute(attributes, "mail"));
        // Every other attribute is optional and is stored as null when absent or not
        // string-valued. primaryGroupID is kept as text rather than parsed into a number.
        user.setPrimaryGroupId(activeDirectoryUtils.getStringAttribute(attributes, "primaryGroupID"));

        return user;
    }
}
