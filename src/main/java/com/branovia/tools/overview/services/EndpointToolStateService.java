/*
 * Declares query-driven search, lookup by endpoint and tool ids, and create and update operations
 * for EndpointToolState records.
 */
package com.branovia.tools.overview.services;

import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.tools.overview.entities.EndpointToolState;
import com.branovia.tools.overview.entities.EndpointToolStateRawData;
import com.branovia.tools.overview.entities.ToolState;

public interface EndpointToolStateService {
    SearchResult<EndpointToolState> search(JsonQuery query);
    EndpointToolState readByEndpointIdAndToolId(long endpointId, long toolId);
    /**
     * Create returns the resulting entity, while update targets an existing record by id and
     * returns nothing.
     */
    EndpointToolState create(EndpointToolStateRawData rawData, ToolState state);
    void update(long id, EndpointToolStateRawData rawData, ToolState state);
}
