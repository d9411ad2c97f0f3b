/*
 * Lets an object supply its own text description for log output.
 */
package com.branovia.model.shared;

public interface IsLoggable {

    String getObjectDescription();
}
