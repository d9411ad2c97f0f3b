package com.branovia.packaging;

/**
 * Value types for variables; reordering constants changes their ordinal() values.
 */
public enum VariableType
{
    STRING,
    IP_ADDRESS,
    PASSWORD,
    ENCRYPTED_PASSWORD, // the same as password but contains encrypted content
    NUMBER,
    TEXT,
    ARRAY_TEXT,
    BOOLEAN,
    URL
}
