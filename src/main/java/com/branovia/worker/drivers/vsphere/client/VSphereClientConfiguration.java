package com.branovia.worker.drivers.vsphere.client;

import com.branovia.worker.drivers.vsphere.client.impl.VSphereClientFactoryImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Declares the vSphere client factory, which carries no stereotype of its own.
 */
@Configuration
public class VSphereClientConfiguration {

    @Bean
    public VSphereClientFactory vSphereClientFactory() {
        return new VSphereClientFactoryImpl();
    }
}
