/*
 * Two dynamic group types; name() returns their lower-camel spellings exactly as declared.
 */
package com.branovia.model.shared;

public enum DynamicGroupType {
    privateGroup, globalGroup
}
