/*
 * Spring component that maps operating-system family strings to OsFamily, passing them to the
 * inherited normalization except when the family is null.
 */
package com.branovia.management.discovery.amazone.services.utils;

import com.branovia.os.AbstractOsPropertiesNormalizer;
import com.branovia.os.OsFamily;
import com.branovia.os.OsPropertiesNormalizer;

import org.springframework.stereotype.Component;

/**
 * A bean extending the {@link AbstractOsPropertiesNormalizer}
 */
@Component
public final class AmazonOsPropertiesNormalizer extends AbstractOsPropertiesNormalizer implements
        OsPropertiesNormalizer {
    /**
     * Supplies a fixed JSON resource name.
     */
    protected String getResourceName() {
        return "amazonOsMapping.json";
    }

    @Override
    public OsFamily normalizeFamily(String family) {
        // A null family returns LINUX without calling the base class; any non-null value, even an
        // empty one, goes to super.normalizeFamily.
        OsFamily result = OsFamily.LINUX;
        if (family != null) {
            result = super.normalizeFamily(family);
        }
        return result;
    }

}
