package com.branovia.service;

import com.branovia.event.dtos.PatchingReadinessDto;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.utils.Pair;

import java.util.Date;
import java.util.List;

/**
 * Applies state reported at runtime to endpoint servers, which are mostly identified by name.
 */
public interface EndpointServerUpdaterFromRuntime {
    void setProtocolInUse(String endpointServerName, String protocolInUse);

    void setConnectorDisconnected(String endpointServerName);
    void setConnectorDown(String endpointServerName);
    void setConnectorConnected(String endpointServerName);

    void setStatus(String endpointServerName, EndpointServerStatus newStatus);
    void setLastStatusCollected(String endpointServerName);
    void setEventLogIndex(String endpointServerName, Long eventLogIndex);
    void setAllRelevantPropertiesFromRuntime(EndpointServer endpointServer, List<String> propertyNames,
                                             List<String> deletedPropertyNames, PatchingReadinessDto patchingReadiness);

    /**
     * Returns the last recorded status property count together with its timestamp, as stored
     * through setLastStatusNumProperties.
     */
    Pair<Long, Date> getLastStatusNumProperties(String endpointServerName);
    void setLastStatusNumProperties(String endpointServerName, Long value, Date timestamp);
}
