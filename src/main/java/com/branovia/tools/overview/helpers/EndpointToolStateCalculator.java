/*
 * Declares a single operation that derives one ToolState from the states gathered for calculation.
 */
package com.branovia.tools.overview.helpers;

import com.branovia.tools.overview.entities.StatesForEndpointToolStateCalculation;
import com.branovia.tools.overview.entities.ToolState;

public interface EndpointToolStateCalculator {
    ToolState calculate(StatesForEndpointToolStateCalculation statesForCalculation);
}
