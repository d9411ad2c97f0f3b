/*
 * Lists the three colours a tag can carry.
 */
package com.branovia.model.shared;

public enum TagColor {
    GRAY,
    BLUE,
    ORANGE
}
