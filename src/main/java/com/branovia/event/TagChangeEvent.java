/*
 * Single-object change event whose payload is a Tag.
 */
package com.branovia.event;

import com.branovia.model.Tag;

public class TagChangeEvent extends SingleObjectChangeEvent<Tag> {
    public TagChangeEvent(Object source) {
        super(source);
    }
}
