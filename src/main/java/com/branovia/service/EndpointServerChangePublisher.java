/*
 * Sends a refresh event described by the given RefreshEventDetails.
 */
package com.branovia.service;

import com.branovia.model.shared.RefreshEventDetails;

public interface EndpointServerChangePublisher {
    void sendRefreshEvent(RefreshEventDetails refreshEventDetails);
}
