/*
 * Names a log context key by a long and a short name, with identity based on the long name alone.
 * Each constructor call registers the property in a static set and appends it to the static order
 * list, which MdcLogContext walks when building its context strings.
 */
package com.branovia.logging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Property {
    static Set<Property> allProperties = new HashSet<>();
    static List<Property> sortedProperties = new ArrayList<>();

    private String shortName;
    private String longName;

    public Property(String longName, String shortName) {
        this.shortName = shortName;
        this.longName = longName;

        // A second property with the same long name is not registered again, so the first instance
        // keeps its place in the order list.
        if (allProperties.add(this)) {
            sortedProperties.add(this);
        }
    }

    public static void setPropertiesOrder(Property... properties) {
        List<Property> newSorted = new ArrayList<>();

        for (Property p : properties) {
            newSorted.add(p);
        }

        // Registered properties missing from the arguments follow the listed ones, in HashSet
        // iteration order, which is unspecified.
        for (Property p : allProperties) {
            if (!newSorted.contains(p)) {
                newSorted.add(p);
            }
        }

        // Replaces the list, and properties constructed afterwards are appended to this new list.
        sortedProperties = newSorted;
    }

    static Iterable<Property> getPropertiesOrder() {
        return sortedProperties;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    @Override
    public int hashCode() {
        // Hash and equality both use only the long name, so the short name plays no part in map or
        // set lookups.
        return longName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Property)) {
            return false;
        }

        Property other = (Property) obj;
        return longName.equals(other.longName);
    }

    @Override
    public String toString() {
        return longName;
    }
}
