/*
 * CPU architectures, plus UNKNOWN and an ALL value.
 */
package com.branovia.model.shared;

public enum OsArchitecture {
    UNKNOWN, x32, x64, sparc64, power, ALL

}
