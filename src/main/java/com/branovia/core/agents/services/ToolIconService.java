/*
 * Returns a tool icon's raw bytes, looked up by file name.
 */
package com.branovia.core.agents.services;

public interface ToolIconService {

    byte[] read(String fileName);
}
