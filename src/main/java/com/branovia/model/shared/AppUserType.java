/*
 * Four application user types: LDAP, local, and Azure OAuth2 for groups or for users.
 */
package com.branovia.model.shared;

public enum AppUserType {
    LDAP_AUTH,
    LOCAL_USER,
    AZURE_GROUP_OAUTH2,
    AZURE_USER_OAUTH2
}
