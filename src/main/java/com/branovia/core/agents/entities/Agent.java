package com.branovia.core.agents.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A tool (agent) by name and version, embedded as the AGENT_NAME and AGENT_VERSION columns of the
 * entities that refer to it.
 */
@Embeddable
public class Agent implements Serializable {

    private static final long serialVersionUID = 2870459210957443310L;

    @Column(name = "AGENT_NAME")
    private String name;

    @Column(name = "AGENT_VERSION")
    private String version;

    public Agent() {
    }

    public Agent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public Agent setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public Agent setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * For display, e.g. "tool 1.2"; just the name when there is no version.
     */
    public String getNameAndVersion() {
        return version == null ? name : name + " " + version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Agent agent = (Agent) o;
        return Objects.equals(name, agent.name) && Objects.equals(version, agent.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public String toString() {
        return "Agent [name=" + name + ", version=" + version + "]";
    }
}
