/*
 * Enumerates the two scope values PERSONAL and PUBLIC.
 */
package com.branovia.model;

public enum AccountScope {
    PERSONAL,
    PUBLIC
}
