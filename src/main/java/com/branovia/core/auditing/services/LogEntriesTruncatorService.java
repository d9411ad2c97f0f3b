/*
 * Declares one operation that takes a number of days to keep and returns an int.
 */
package com.branovia.core.auditing.services;

public interface LogEntriesTruncatorService {
    int truncate(int daysToKeep);
}
