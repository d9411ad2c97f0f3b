/*
 * Work with no result that may throw any checked exception.
 */
package com.branovia.commons.jpa;

public interface RunnableWithException {
    void run() throws Exception;
}
