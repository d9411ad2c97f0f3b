/*
 * Holds the name and version of one installed agent. Each setter returns the same instance, so a
 * value can be built in one chain of calls.
 */
package com.branovia.pg.prediction.data.dtos;

public class AgentDto {
    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public AgentDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public AgentDto setVersion(String version) {
        this.version = version;
        return this;
    }
}
