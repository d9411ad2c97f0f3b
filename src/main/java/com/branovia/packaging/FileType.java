/*
 * Enumerates file types, with CUSTOM_VARS_TEMPLATE as its single constant.
 */
package com.branovia.packaging;

public enum FileType
{
    CUSTOM_VARS_TEMPLATE
}
