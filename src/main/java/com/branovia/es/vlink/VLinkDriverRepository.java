/*
 * Declares what a driver repository supplies for a server: the strategy to run, a strategy
 * monitor, a relevance arbitrator and its driver type.
 */
package com.branovia.es.vlink;

import com.branovia.es.connector.StrategyMonitor;
import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.DriverType;
import com.branovia.es.sm.ServerDriverData;

public interface VLinkDriverRepository {

	Strategy getVLinkStrategy(ServerDriverData server);

	StrategyMonitor getStrategyMonitor();
	
	StrategyRelevanceArbitrator getStrategyRelevanceArbitrator();

	DriverType getDriverType();
}
