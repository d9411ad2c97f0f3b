/*
 * Anything that exposes a Long identifier through getId.
 */
package com.branovia.commons;

public interface Identifiable {
    Long getId();
}
