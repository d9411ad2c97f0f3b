package com.branovia.es;

/**
 * The agent an event is about: its name and version.
 */
public class EsAgent {

    private final String name;
    private final String version;

    public EsAgent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
