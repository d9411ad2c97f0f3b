/*
 * Holds a password together with its last change time; both fields are final and assigned only in
 * the constructor.
 */
package com.branovia.management.discovery.amazone.services.utils;

import java.util.Date;

/**
 * Holds an Amazon windows password and its last change time.
 */
public class AmazonWindowsPasswordAndChangeTime {

    private final String password;
    private final Date lastModified;

    /**
     * Neither argument is checked, so either may be null.
     */
    public AmazonWindowsPasswordAndChangeTime(String password, Date lastModified) {
        this.password = password;
        this.lastModified = lastModified;
    }

    public String getPassword() {
        return password;
    }

    public Date getLastModified() {
        return lastModified;
    }
}
