/*
 * Supplies the WSUS OS normalizer: it points the shared base logic at the connectorOsMapping.json
 * resource and is registered under the bean name that WsusConverter injects.
 */
package com.branovia.management.discovery.wsus;

import com.branovia.os.AbstractOsPropertiesNormalizer;
import com.branovia.os.OsPropertiesNormalizer;

import org.springframework.stereotype.Component;

@Component
public final class WsusOsPropertiesNormalizer extends AbstractOsPropertiesNormalizer implements OsPropertiesNormalizer {
    @Override
    protected String getResourceName() {
        return "connectorOsMapping.json";
    }
}
