package com.branovia.utils.httpclient;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The HTTP client the old container declared: every client class that injects it gets its own
 * instance, since each one calls {@link BranoviaHttpClient#setup} with its own configuration.
 */
@Configuration
public class BranoviaHttpClientConfiguration {

    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public BranoviaHttpClient branoviaHttpClient() {
        return new BranoviaHttpClient();
    }
}
