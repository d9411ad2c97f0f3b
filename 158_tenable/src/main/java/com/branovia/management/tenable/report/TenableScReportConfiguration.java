package com.branovia.management.tenable.report;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

/**
 * The Tenable.sc CSV report columns the old container declared, read from the places in the setting
 * {@code tenable.sc.report.locations} (the first readable one).
 */
@Configuration
public class TenableScReportConfiguration {

    @Bean
    public TenableScCSVReport tenableScCSVReport(@Value("${tenable.sc.report.locations}") Resource[] locations) throws IOException {
        TenableScCSVReport report = new TenableScCSVReport();
        report.setLocations(locations);
        return report;
    }
}
