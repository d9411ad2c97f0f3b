/*
 * Memberless marker type that field definitions such as SimpleFieldSearchDef implement.
 */
package com.branovia.queryengine.searchdef;

public interface FieldSearchDef {
}
