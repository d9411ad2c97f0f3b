/*
 * Lazily fetches a Tag once from the wrapped supplier and returns that same tag on every later
 * call.
 */
package com.branovia.computergroups.services;

import com.branovia.model.Tag;

import java.util.function.Supplier;

class CachingTagSupplier implements Supplier<Tag> {
    private final Supplier<Tag> tagSupplier;
    private Tag cachedTag;

    public CachingTagSupplier(Supplier<Tag> supplier) {
        this.tagSupplier = supplier;
    }

    @Override
    public Tag get() {
        // A null result is not cached, so a supplier that returns null is asked again on the next
        // call.
        if (cachedTag == null) {
            cachedTag = tagSupplier.get();
        }

        return cachedTag;
    }
}
