/*
 * Base for persisted entities whose identity is the id from the subclass's getId(). Equality, hash
 * code and string form all derive from that id.
 */
package com.branovia.model;

import com.branovia.commons.Identifiable;

import java.io.Serializable;
import java.util.Objects;

public abstract class BaseEntity implements Serializable, Identifiable {

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + getId() + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        Long id = getId();
        // With id 5 this gives 31*1+5 = 36, and a null id gives 31.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Either class may be the subclass, so an entity and an instance of its subclass with the
        // same id compare equal.
        if (!obj.getClass().isAssignableFrom(getClass()) && !this.getClass().isAssignableFrom(obj.getClass()))
            return false;
        BaseEntity other = (BaseEntity) obj;
        Long id = getId();
        // An entity without an id equals only itself, through the identity check above.
        if (id == null)
            return false;
        return id.equals(other.getId());

    }

    public boolean isSameIdentifiable(Identifiable ds1, Identifiable ds2) {
        return isSameById(ds1, ds2);
    }

    public static boolean isSameById(Identifiable ds1, Identifiable ds2) {
        // Two nulls count as the same, and one null against a non-null does not.
        if (ds1 == null && ds2 == null) return true;
        if (ds1 != null && ds2 != null) {
            return Objects.equals(ds1.getId(), ds2.getId());
        } else {
            return false;
        }
    }

}
