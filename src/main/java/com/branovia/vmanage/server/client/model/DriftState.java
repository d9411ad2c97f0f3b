/*
 * Drift outcomes, each with a drifted flag: the two DRIFTED constants pass true, while NOT_DRIFTED
 * uses the no-argument constructor and so reports false.
 */
package com.branovia.vmanage.server.client.model;

public enum DriftState {
    DRIFTED_OTHER_DEPLOYED(true),
    DRIFTED_NONE_DEPLOYED(true),
    NOT_DRIFTED;

    private final boolean isDrifted;

    private DriftState(boolean isDrifted) {
        this.isDrifted = isDrifted;
    }

    private DriftState() {
        this(false);
    }

    public boolean isDrifted() {
        return isDrifted;
    }
}
