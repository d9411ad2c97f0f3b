package com.branovia.model.shared;

/**
 * IMPLICIT: a user created on a first LDAP login, not yet confirmed. NON_DELETABLE: an active user
 * that can not be deleted.
 */
public enum UserStatus {
    ACTIVE,
    DELETED,
    IMPLICIT,
    NON_DELETABLE
}
