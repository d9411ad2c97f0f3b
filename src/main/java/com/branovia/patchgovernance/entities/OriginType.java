/*
 * Four origin types; declaration order fixes ordinals and values() order.
 */
package com.branovia.patchgovernance.entities;

public enum OriginType {

    WSUS, ADVISORY_SOURCE, ENDPOINT, VULNERABILITY_PARSER



}
