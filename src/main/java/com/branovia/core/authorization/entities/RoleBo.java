/*
 * Wraps a Role together with an inherited flag, built through chained setters that return the same
 * instance.
 */
package com.branovia.core.authorization.entities;

import com.branovia.model.Role;

public class RoleBo {

    private Role role;
    private boolean inherited;

    public Role getRole() {
        return role;
    }

    public RoleBo setRole(final Role role) {
        this.role = role;

        return this;
    }

    public boolean isInherited() {
        return inherited;
    }

    public RoleBo setInherited(final boolean inherited) {
        this.inherited = inherited;

        return this;
    }

    @Override
    public String toString() {
        return "RoleBo{" +
                "role=" + role +
                ", inherited=" + inherited +
                '}';
    }

    /**
     * Equality looks only at role and never at inherited, so an inherited entry and a direct entry
     * for the same role are equal, and a set keeps just one of them.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoleBo roleBo = (RoleBo) o;

        if (role != null) {
            return role.equals(roleBo.getRole());
        } else {
            return null == roleBo.getRole();
        }
    }

    /**
     * Matches equals by hashing the role alone, with 0 for a null role.
     */
    @Override
    public int hashCode() {
        return role != null ? role.hashCode() : 0;
    }
}
