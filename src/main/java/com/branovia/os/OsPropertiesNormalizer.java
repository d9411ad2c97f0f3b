/*
 * Declares conversion of name, architecture and family strings into typed values.
 */
package com.branovia.os;

public interface OsPropertiesNormalizer
{
    OsName normalizeName(String osNameString);
    OsArchitecture normalizeArchitecture(String osArchitectureString);
    OsFamily normalizeFamily(String osFamilyString);
}
