/*
 * Declares validation of an internal user name and an email address.
 */
package com.branovia.core.users.utils;

public interface UserValidator {

    void validateInternalUserName(String username);

    void validateEmail(String email);
}
