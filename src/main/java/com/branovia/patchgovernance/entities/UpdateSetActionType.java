/*
 * Three action kinds, ADD, CHANGE and REMOVE, with no fields or behavior.
 */
package com.branovia.patchgovernance.entities;

public enum UpdateSetActionType {
    ADD,

    CHANGE,

    REMOVE
}
