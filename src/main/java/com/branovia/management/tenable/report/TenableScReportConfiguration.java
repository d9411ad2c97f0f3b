package com.branovia.management.tenable.report;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * The Tenable.sc CSV report columns the old container declared, read from the places in the setting
 * {@code tenable.sc.report.locations} (comma-separated; the first readable one).
 */
@Configuration
public class TenableScReportConfiguration {

    @Bean
    public TenableScCSVReport tenableScCSVReport(@Value("${tenable.sc.report.locations}") String[] locations,
            ResourceLoader resourceLoader) throws IOException {
        TenableScCSVReport report = new TenableScCSVReport();
        report.setLocations(Arrays.stream(locations).map(String::trim).map(resourceLoader::getResource).toArray(Resource[]::new));
        return report;
    }
}
