/*
 * Unchecked exception signalling that no readiness script is mapped for an OS or its hierarchy.
 */
package com.branovia.pg.endpointreadiness.services;

public class ReadinessScriptUnsupportedOSException  extends IllegalStateException {

    public ReadinessScriptUnsupportedOSException(String s) {
        super(s);
    }
}
