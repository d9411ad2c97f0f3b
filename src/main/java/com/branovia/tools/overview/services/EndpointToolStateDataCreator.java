/*
 * Declares a batch create operation over raw data paired with states, returning a boolean.
 */
package com.branovia.tools.overview.services;

import com.branovia.tools.overview.entities.EndpointToolStateRawDataAndState;

import java.util.List;

public interface EndpointToolStateDataCreator {
    boolean create(List<EndpointToolStateRawDataAndState> rawDatas);
}
