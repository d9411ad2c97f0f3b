package com.branovia.management.agents.discovery.dto;

/**
 * The content and version of an agent discovery file.
 */
public class AgentDiscoveryFileDto {

    private final String content;
    private final String version;

    public AgentDiscoveryFileDto(String content, String version) {
        this.content = content;
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public String getVersion() {
        return version;
    }
}
