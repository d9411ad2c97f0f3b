/*
 * Holds the outcome of adding a key: whether it is valid, whether it is encrypted, and a snapshot
 * string.
 */
package com.branovia.management.credentials.entities;

public class KeyInfo{
    private boolean valid;
    private boolean encrypted;
    private String snapshot;

    public boolean isValid() {
        return valid;
    }

    /**
     * Each setter returns this, so several fields can be set in one chained expression.
     */
    public KeyInfo setValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public KeyInfo setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public KeyInfo setSnapshot(String snapshot) {
        this.snapshot = snapshot;
        return this;
    }
}
