package com.branovia.es;

import com.branovia.model.Credentials;

/**
 * A machine as the execution server sees it: its id and the account to reach it.
 */
public class EsMachine {

    private final EsMachineId id;
    private Credentials credentials;

    public EsMachine(EsMachineId id) {
        this.id = id;
    }

    public EsMachine(String uuid, String discoverySourceName, String coreServerId) {
        this(new EsMachineId(uuid, discoverySourceName, coreServerId));
    }

    public EsMachineId getId() {
        return id;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public String toString() {
        return "EsMachine [" + id.logString() + "]";
    }
}
