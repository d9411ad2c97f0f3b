package com.branovia.licensing;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

/**
 * The license scanner the old container declared, with the places of the license file taken from
 * the setting {@code branovia.license.locations}.
 */
@Configuration
public class LicensingConfiguration {

    @Bean
    public LicenseResourceScanner licenseResourceScanner(@Value("${branovia.license.locations}") Resource[] locations) {
        return new LicenseResourceScanner().setLocations(locations);
    }
}
