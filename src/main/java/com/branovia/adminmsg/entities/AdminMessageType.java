/*
 * Kinds of admin message; each constant's name is what the TYPE column stores.
 */
package com.branovia.adminmsg.entities;

public enum AdminMessageType {
    FUNCTIONALITY_DISABLED_ON_LICENSE
}
