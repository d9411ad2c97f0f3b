/*
 * Returns an OS family's icon as raw bytes, by family id.
 */
package com.branovia.core.agents.services;

public interface OsIconService {

    byte[] read(String osFamilyId);
}
