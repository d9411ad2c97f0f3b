/*
 * Implements RestIdentifiable by using the name itself as the URI identifier, so a null name gives
 * a null identifier. The no-argument constructor and setter allow bean-style creation.
 */
package com.branovia.model.shared.rest;

/**
 * An element identified in URIs by its name.
 */
public class RestIdentifiableByName implements RestIdentifiable {

    private String name;

    public RestIdentifiableByName() {
    }

    public RestIdentifiableByName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toRestIdentifier() {
        return name;
    }
}
