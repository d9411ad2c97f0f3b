package com.branovia.service;

import com.branovia.model.EndpointServer;

/**
 * Callbacks for endpoint server lifecycle changes. Most of them identify the server by name alone.
 */
public interface EndpointServerChangeListener {
    void onEndpointServerAddedOrChanged(EndpointServer endpointServer);

    void onEndpointServerRemoved(String endpointServer);
    void onMarkingEndpointServerNotAvailable(String endpointServerName);
    void onMarkingEndpointServerDisconnected(String endpointServer);

    void clearCaches(String endpointServer);
}
