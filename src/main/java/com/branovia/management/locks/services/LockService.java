/*
 * Declares a single lock operation keyed by a name string, returning nothing.
 */
package com.branovia.management.locks.services;

public interface LockService {

    void lock(String uniqueName);

}
