/*
 * Declares a job that removes tools no longer in use.
 */
package com.branovia.core.agents.services;

public interface ToolCleanerJob {

    void removeUnusedTools();
}
