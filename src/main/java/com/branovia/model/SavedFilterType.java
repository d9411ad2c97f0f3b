/*
 * Visibility kinds for saved filters, which decide how the name check is derived.
 */
package com.branovia.model;

public enum SavedFilterType {
    GLOBAL,
    PRIVATE
}
