/*
 * Carries, for one endpoint, its name, addresses, operating system name and repository list. Each
 * setter returns the object, so calls chain, e.g. new
 * EndpointRepositoryDto().setName(n).setOsName(o).
 */
package com.branovia.core.endpoints.dto;

import java.util.List;

/**
 * The package repositories (or WSUS URL, for Windows) an endpoint uses.
 */
public class EndpointRepositoryDto {

    private String name;
    /**
     * Holds a list of addresses rather than a single one.
     */
    private List<String> ip;
    private String osName;
    /**
     * Either list may be left null, since no setter is required and none fills a default.
     */
    private List<String> repositories;

    public String getName() {
        return name;
    }

    public EndpointRepositoryDto setName(String name) {
        this.name = name;
        return this;
    }

    public List<String> getIp() {
        return ip;
    }

    public EndpointRepositoryDto setIp(List<String> ip) {
        this.ip = ip;
        return this;
    }

    public String getOsName() {
        return osName;
    }

    public EndpointRepositoryDto setOsName(String osName) {
        this.osName = osName;
        return this;
    }

    public List<String> getRepositories() {
        return repositories;
    }

    public EndpointRepositoryDto setRepositories(List<String> repositories) {
        this.repositories = repositories;
        return this;
    }
}
