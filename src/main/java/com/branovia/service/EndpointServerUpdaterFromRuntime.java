/*
 * Declares the runtime write operations for endpoint servers: connector connection state, status
 * and time of last collection, protocol in use, event log index, and a bulk property sync with
 * patching readiness. It also declares a stored count of status properties paired with a
 * timestamp.
 */
package com.branovia.service;

import com.branovia.event.dtos.PatchingReadinessDto;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.utils.Pair;

import java.util.Date;
import java.util.List;

/**
 * Applies state reported at runtime to endpoint servers, which are mostly identified by core id.
 */
public interface EndpointServerUpdaterFromRuntime {
    void setProtocolInUse(String coreId, String protocolInUse);

    void setConnectorDisconnected(String coreId);
    void setConnectorDown(String coreId);
    void setConnectorConnected(String coreId);

    void setStatus(String coreId, EndpointServerStatus newStatus);
    void setLastStatusCollected(String coreId);
    void setEventLogIndex(String coreId, Long eventLogIndex);
    /**
     * Unlike the core-id methods, this one takes the server object, along with the names of
     * properties to set and to delete.
     */
    void setAllRelevantPropertiesFromRuntime(EndpointServer endpointServer, List<String> propertyNames,
                                             List<String> deletedPropertyNames, PatchingReadinessDto patchingReadiness);

    Pair<Long, Date> getLastStatusNumProperties(String coreId);
    void setLastStatusNumProperties(String coreId, Long value, Date timestamp);
}
