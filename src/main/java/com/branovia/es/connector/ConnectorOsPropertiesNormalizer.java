/*
 * Tells the base OS-properties normalizer to load its mapping from the connectorOsMapping.json
 * resource.
 */
package com.branovia.es.connector;

import com.branovia.os.AbstractOsPropertiesNormalizer;
import com.branovia.os.OsPropertiesNormalizer;

import org.springframework.stereotype.Component;

@Component
public final class ConnectorOsPropertiesNormalizer extends AbstractOsPropertiesNormalizer implements
		OsPropertiesNormalizer {
	@Override
	protected String getResourceName() {
		return "connectorOsMapping.json";
	}
}
