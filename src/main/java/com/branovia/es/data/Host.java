package com.branovia.es.data;

import com.branovia.management.securestrings.entities.SecureString;

/**
 * A vCenter host a driver goes through, with the account to log in and whether it is activated.
 */
public class Host {

    private final Long id;
    private final String name;
    private final Credentials credentials;
    private final boolean activated;

    public Host(Long id, String name, String userName, SecureString password, boolean activated) {
        this.id = id;
        this.name = name;
        this.credentials = new Credentials(userName, password, null, true);
        this.activated = activated;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public boolean isActivated() {
        return activated;
    }

    @Override
    public String toString() {
        return name;
    }
}
