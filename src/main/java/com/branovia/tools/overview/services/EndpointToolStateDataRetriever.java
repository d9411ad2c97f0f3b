package com.branovia.tools.overview.services;

import com.branovia.tools.overview.entities.EndpointToolStateRawData;

import java.util.Collection;

public interface EndpointToolStateDataRetriever {
    /**
     * Fetches the raw tool data of the changes made after the given timestamp.
     */
    Collection<EndpointToolStateRawData> fetchRawData(long timestamp);
}
