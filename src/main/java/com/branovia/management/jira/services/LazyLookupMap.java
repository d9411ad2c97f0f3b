/*
 * Holds a name-to-value map that its MapSupplier fetches on the first lookUp, and every later call
 * reuses that map. The supplier runs again only while no map has been stored.
 */
package com.branovia.management.jira.services;

import com.branovia.model.shared.exceptions.BranoviaException;

import java.io.IOException;
import java.util.Map;

public class LazyLookupMap<T> {
    private final String name;

    private final MapSupplier<T> mapSupplier;

    /**
     * Null until the supplier first returns; an IOException leaves it null, so the next lookUp
     * tries again.
     */
    private Map<String, T> mapping;

    public LazyLookupMap(String name, MapSupplier<T> mapSupplier) {
        this.name = name;
        this.mapSupplier = mapSupplier;
    }

    /**
     * Never returns null; a key absent from the map raises BranoviaException.
     */
    public T lookUp(String key) throws BranoviaException {
        fillMapIfNeeded();
        T result = mapping.get(key);
        if (result == null)
            throw new BranoviaException("Could not find " + key + " on JIRA server");

        return result;
    }

    private void fillMapIfNeeded() throws BranoviaException {
        if (mapping != null)
            return;

        try {
            mapping = mapSupplier.get();
        } catch (IOException e) {
            // The map's name tells which lookup failed.
            throw new BranoviaException("Failed to obtain JIRA mapping of IDs for objects of type " + name, e);
        }
    }

    /**
     * Unlike java.util.function.Supplier, get may throw IOException, which fillMapIfNeeded wraps
     * in BranoviaException.
     */
    public interface MapSupplier<TT> {
        Map<String, TT> get() throws IOException;
    }
}
