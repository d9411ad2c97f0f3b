/*
 * Reads a single LDAP server definition by numeric id.
 */
package com.branovia.core.ldap.services;

import com.branovia.model.LdapServer;

public interface LdapServerReadService
{
    LdapServer readByIdAndVerifyExistence(long id);
}
