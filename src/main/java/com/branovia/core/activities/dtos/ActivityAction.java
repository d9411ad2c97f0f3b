/*
 * Lists the four kinds of action an activity can be created with.
 */
package com.branovia.core.activities.dtos;

public enum ActivityAction {
    DEPLOY, REMOVE, START, FIX
}
