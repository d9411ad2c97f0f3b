/*
 * Three impact levels; declaration order fixes ordinals and compareTo results.
 */
package com.branovia.patchgovernance.entities;

public enum Impact{
    MINOR, NORMAL, EXCLUSIVE_HANDLING
}
