package com.branovia.management.nexpose.services;

import com.branovia.os.AbstractOsPropertiesNormalizer;
import com.branovia.os.OsPropertiesNormalizer;

import org.springframework.stereotype.Component;

/**
 * Normalizes the OS names that vulnerability scans report for patch-governance computers, with the
 * same OS mapping the connectors use.
 */
@Component("pgComputerOsPropertiesNormalizer")
public final class PgComputerOsPropertiesNormalizer extends AbstractOsPropertiesNormalizer implements OsPropertiesNormalizer {
    @Override
    protected String getResourceName() {
        return "connectorOsMapping.json";
    }
}
