/*
 * Returns the lines of a license resource as strings, taken from the first configured Spring
 * resource that is readable and can be read without an IOException. setLocations returns the
 * scanner itself so calls can be chained.
 */
package com.branovia.licensing;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.core.io.Resource;

public class LicenseResourceScanner
{
    private Resource[] locations;

    public LicenseResourceScanner setLocations(Resource[] locations) {
        this.locations = locations;
        return this;
    }

    public List<String> get()
    {
        if (!ArrayUtils.isEmpty(locations)) {
            for (Resource r : locations) {
                if (r.isReadable()) {
                    try {
                    	InputStream is = r.getInputStream();
                    	try {
                    		// Returns at the first resource that reads successfully, so later
                    		// locations are never consulted.
                    		return IOUtils.readLines(is);
                    	}
                    	finally {
                    		IOUtils.closeQuietly(is);
                    	}
                    } catch (IOException e) {
                    	// ignore
                    }
                }
            }
        }
        // Reached when no locations are set, the array is empty, or every readable resource failed
        // with an IOException.
        return Collections.emptyList();
    }
}
