package com.branovia.model.shared;

/**
 * Where a tag comes from. Tags of a source whose orphans are not allowed are deleted once no
 * endpoint carries them any more.
 */
public enum TagSource {
    BRANOVIA(true),
    AWS(false),
    ARM(true),
    ASM(true),
    AM(true);

    private final boolean orphanAllowed;

    TagSource(boolean orphanAllowed) {
        this.orphanAllowed = orphanAllowed;
    }

    public boolean isOrphanAllowed() {
        return orphanAllowed;
    }
}
