/*
 * Names the two suspension kinds: between two dates, or skip next.
 */
package com.branovia.patchgovernance.entities;

public enum SuspensionType {

    BETWEEN_DATES, SKIP_NEXT

}
