/*
 * Enumerates local and domain users, plus domain and Azure groups.
 */
package com.branovia.core.users.dtos;

public enum UserType {
    LOCAL_USERS,
    DOMAIN_USERS,
    DOMAIN_GROUPS,
    AZURE_GROUPS
}
