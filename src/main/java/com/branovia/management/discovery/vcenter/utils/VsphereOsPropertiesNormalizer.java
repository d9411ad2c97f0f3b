/*
 * Spring bean whose only change to the inherited normalizer is the mapping resource name it
 * returns.
 */
package com.branovia.management.discovery.vcenter.utils;

import com.branovia.os.AbstractOsPropertiesNormalizer;
import com.branovia.os.OsPropertiesNormalizer;

import org.springframework.stereotype.Component;

@Component
public final class VsphereOsPropertiesNormalizer extends AbstractOsPropertiesNormalizer
        implements OsPropertiesNormalizer {
    @Override
    protected String getResourceName() {
        // Fixed name with no directory prefix, the same on every call.
        return "vSphereOsMapping.json";
    }
}
