/*
 * Single-object change event carrying a PatchFilter, with no members beyond the base class.
 */
package com.branovia.event;

import com.branovia.patchgovernance.entities.PatchFilter;

public class PatchFilterChangeEvent extends SingleObjectChangeEvent<PatchFilter> {
    public PatchFilterChangeEvent(Object source) {
        super(source);
    }
}
