package com.branovia.management.externaltickets;

import com.branovia.properties.ItsmProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Beans the old container declared for the outside-server clients (ticketing systems, scanners).
 */
@Configuration
public class IntegrationsConfiguration {

    /**
     * Each client calls setup with its own host, authentication and headers, so every injection
     * point gets its own HTTP client.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public BranoviaHttpClient branoviaHttpClient() {
        return new BranoviaHttpClient();
    }

    /**
     * The ticket texts and planned-time offsets (e.g. itsm.timeOffset.planned_start_time=1 hour)
     * sent to the ticketing systems, and the time zone their dates are written in.
     */
    @Bean
    @ConfigurationProperties(prefix = "itsm")
    public ItsmProperties itsmProperties() {
        return new ItsmProperties();
    }
}
