/*
 * Checks a permission across roles and formats role names for audit output.
 */
package com.branovia.core.authorization.utils;

import com.branovia.model.Role;
import com.branovia.model.shared.Permission;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class RoleUtil {

    /**
     * Returns false for null or empty roles, and stops at the first role whose permissions contain
     * the one asked for.
     */
    public boolean containsPermission(Collection<Role> roles, Permission permission) {
        boolean result = false;
        if (roles != null) {
            for (Role role : roles) {
                if (role.getPermissions().contains(permission)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public String buildRolesStringForAudit(final Collection<Role> roles) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        for (Role role : roles) {
            stringBuilder.append(role.getName()).append(", ");
        }

        // Drops the trailing ", " left after the last name, so roles A and B give "[A, B]"; with
        // no roles nothing was appended and the result is "[]".
        if (!roles.isEmpty()) {
            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
        }

        stringBuilder.append("]");

        return stringBuilder.toString();
    }
}
