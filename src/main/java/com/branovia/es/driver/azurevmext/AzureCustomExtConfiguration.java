package com.branovia.es.driver.azurevmext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The executor the old container declared for the Azure sign-ins of {@link AzureRestHelperCache}.
 */
@Configuration
public class AzureCustomExtConfiguration {

    @Bean(name = "azureCustomExtAuthExecutor", destroyMethod = "shutdown")
    public ExecutorService azureCustomExtAuthExecutor() {
        return Executors.newCachedThreadPool();
    }
}
