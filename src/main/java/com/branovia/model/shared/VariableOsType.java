/*
 * Enumerates four operating system families: Windows, Linux, Solaris and AIX.
 */
package com.branovia.model.shared;

public enum VariableOsType {
    WINDOWS,
    LINUX,
    SOLARIS,
    AIX
}
