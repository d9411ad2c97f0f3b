package com.branovia.service;

import com.branovia.model.EndpointServer;

/**
 * Callbacks for endpoint server lifecycle changes. Most of them identify the server by core id alone.
 */
public interface EndpointServerChangeListener {
    void onEndpointServerAddedOrChanged(EndpointServer endpointServer);

    void onEndpointServerRemoved(String coreId);
    void onMarkingEndpointServerNotAvailable(String coreId);
    void onMarkingEndpointServerDisconnected(String coreId);

    void clearCaches(String coreId);
}
