package com.branovia.upgrade.changes.v3_1;

/**
 * An id handed out by the VAI upgrade, and whether a row with that id was already inserted.
 */
public class Sequence {

    private final Long id;
    private boolean exists;

    public Sequence(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public boolean isExists() {
        return exists;
    }

    public Sequence setExists(boolean exists) {
        this.exists = exists;
        return this;
    }
}
