/*
 * Maps OS family strings through the mapping resource named below, defaulting a missing family to
 * Windows.
 */
package com.branovia.core.agents.utils;

import com.branovia.os.AbstractOsPropertiesNormalizer;
import com.branovia.os.OsFamily;
import com.branovia.os.OsPropertiesNormalizer;

import org.springframework.stereotype.Component;

@Component
public final class VaiOsPropertiesNormalizer extends AbstractOsPropertiesNormalizer implements
		OsPropertiesNormalizer {

	@Override
	public OsFamily normalizeFamily(String family) {
		// Only null gets the default; any other value, empty included, goes to the base class.
		return family == null
				? OsFamily.WINDOWS
				: super.normalizeFamily(family);
	}

	protected String getResourceName() {
		return "vaiOsMapping.json";
	}




}
