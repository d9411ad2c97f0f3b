/*
 * Two forms custom configuration can take: properties or files.
 */
package com.branovia.model.shared;

public enum CustomConfigType {
    PROPERTIES,
    FILES
}
