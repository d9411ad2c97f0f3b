/*
 * Hands the platform what it needs to run Azure VM extension installs. It returns one
 * Spring-injected strategy for every server. It builds a new monitor and a new relevance
 * arbitrator on each call, and every piece is tagged with the AZUREVMEXT driver type.
 */
package com.branovia.es.driver.azurevmext;

import com.branovia.es.connector.StrategyMonitor;
import com.branovia.es.connector.StrategyRelevanceArbitrator;
import com.branovia.es.data.DriverType;
import com.branovia.es.sm.ServerDriverData;
import com.branovia.es.vlink.Strategy;
import com.branovia.es.vlink.VLinkDriverRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureCustomExtDriverRepository implements VLinkDriverRepository {

    @Autowired
    AzureCustomExtStrategy strategy;

    @Override
    public Strategy getVLinkStrategy(ServerDriverData serverData) {
        // The server data is ignored, so every server gets the same strategy instance.
        return strategy;
    }

    @Override
    public StrategyMonitor getStrategyMonitor() {
        return new StrategyMonitor( DriverType.AZUREVMEXT.name() );
    }

    @Override
    public StrategyRelevanceArbitrator getStrategyRelevanceArbitrator() {
        return new AzureCustomExtStrategyRelevanceArbitrator();
    }

    @Override
    public DriverType getDriverType() {
        return DriverType.AZUREVMEXT;
    }
}
