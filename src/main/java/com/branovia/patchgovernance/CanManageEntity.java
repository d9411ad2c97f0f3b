package com.branovia.patchgovernance;

/**
 * What the current user may do with a patch governance entity (plan, patch filter).
 */
public enum CanManageEntity {
    CAN_MANAGE,
    CAN_VIEW,
    NONE
}
