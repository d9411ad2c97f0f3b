/*
 * Three file loading states: NONE, LOADING and LOADED.
 */
package com.branovia.model.shared;

public enum FilesStatus {
    NONE,
    LOADING,
    LOADED;
}
