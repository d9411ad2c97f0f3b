/*
 * Holds the fixed prefix that is put before generated package revision numbers.
 */
package com.branovia.core.agentpackages.services;

public final class AgentPackageRevisionConstants {

    public static final String REVISION_PREFIX = "0.";

    private AgentPackageRevisionConstants() {
    }
}
