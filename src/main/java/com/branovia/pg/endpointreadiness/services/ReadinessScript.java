/*
 * Mutable holder for a readiness script's name, body and digest, whose setters return this so
 * calls can be chained.
 */
package com.branovia.pg.endpointreadiness.services;

public class ReadinessScript {

    private String name;
    private String body;
    private String digest;

    public String getName() {
        return name;
    }

    public ReadinessScript setName(String name) {
        this.name = name;
        return this;
    }

    public String getBody() {
        return body;
    }

    public ReadinessScript setBody(String body) {
        this.body = body;
        return this;
    }

    public String getDigest() {
        return digest;
    }

    public ReadinessScript setDigest(String digest) {
        this.digest = digest;
        return this;
    }

}
