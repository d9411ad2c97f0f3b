/*
 * Four kinds of bulk run; BulkRunTask persists these constant names as text.
 */
package com.branovia.bulkrun.services;

public enum BulkRunType {
    EP_DATA_COLLECTION,
    EP_UPDATE_SCAN,
    WSUS_ASSIGN,
    WSUS_COMMUNICATE
}
