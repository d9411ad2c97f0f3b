/*
 * Fixed tree of processor architectures in which ALL is the parent of x32, x64, sparc64 and power,
 * while UNKNOWN stands alone. Each constant's constructor registers it with its parent, so the
 * tree is complete once the enum class is initialized and can be walked up to the root or down one
 * level.
 */
package com.branovia.os;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.commons.lang3.Validate;

public enum OsArchitecture implements TreeLike<OsArchitecture> {
    UNKNOWN(null),
    ALL(null),
    x32(ALL),
    x64(ALL),
    sparc64(ALL),
    power(ALL);

    private OsArchitecture parent = null;
    private Collection<OsArchitecture> children = Collections.emptyList();

    /**
     * A parent must be declared above its children, because a constant's arguments cannot refer to
     * a constant declared later.
     */
    OsArchitecture(OsArchitecture parentToAdd) {
        this.parent = parentToAdd;
        if (this.parent != null) {
            this.parent.addChild(this);
        }
    }

    public Collection<OsArchitecture> getHierarchyToRoot() {

        Collection<OsArchitecture> result = new LinkedList<>();
        result.add(this);

        OsArchitecture parentToAdd = this.parent;
        while (parentToAdd != null) {
            result.add(parentToAdd);
            parentToAdd = parentToAdd.parent;
        }

        return Collections.unmodifiableCollection(result);

    }

    /**
     * Adds only direct children, not deeper levels: ALL gives {ALL, x32, x64, sparc64, power} and
     * x64 gives {x64}. The result is a new mutable HashSet with no fixed order.
     */
    public Collection<OsArchitecture> getHierarchyToChildren() {

        Collection<OsArchitecture> result = new HashSet<>();
        result.add(this);

        for (OsArchitecture arch : OsArchitecture.values()) {
            if (arch.parent != null) {
                if (arch.parent.equals(this)) {
                    result.add(arch);
                }
            }
        }

        return result;
    }

    /**
     * The shared empty list is swapped for a HashSet on the first child. A duplicate fails
     * Validate with IllegalArgumentException, which during class initialization stops the enum
     * from loading.
     */
    private void addChild(OsArchitecture osName) {
        Validate.notNull(osName, "Tried to add a null OS to %s", this);
        Validate.isTrue(!this.equals(osName), "The OS %s cannot be a child of itself.", osName);

        if (this.children.isEmpty()) {
            children = new HashSet<>();
        }

        Validate.isTrue(children.add(osName), "%s OS was already added to %s", osName, this);
    }

    @Override
    public Collection<OsArchitecture> getChildren() {
        return children;
    }
}
