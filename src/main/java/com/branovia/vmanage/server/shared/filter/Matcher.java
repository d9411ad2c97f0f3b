/*
 * Contract for testing one field value against one filter value.
 */
package com.branovia.vmanage.server.shared.filter;

public interface Matcher {
    boolean match(String filterValue, String fieldValue);
}
