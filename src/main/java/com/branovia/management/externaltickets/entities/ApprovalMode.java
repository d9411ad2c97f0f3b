/*
 * Three fixed approval modes; no behaviour is attached to any constant.
 */
package com.branovia.management.externaltickets.entities;

public enum ApprovalMode {
    POLLING,
    AUTO,
    EXTERNAL;
}
