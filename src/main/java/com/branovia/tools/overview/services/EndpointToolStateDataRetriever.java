package com.branovia.tools.overview.services;

import com.branovia.tools.overview.entities.EndpointToolStateRawData;

import java.util.Collection;

public interface EndpointToolStateDataRetriever {
    /**
     * Fetches the raw tool data for one endpoint by its id.
     */
    Collection<EndpointToolStateRawData> fetchRawData(long endpointId);
}
