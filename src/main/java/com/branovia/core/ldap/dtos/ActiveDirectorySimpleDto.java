/*
 * Plain mutable holder of an LDAP server's hosts, domain, port and enabled flag, typed to itself
 * through BaseDto so chained calls keep this class.
 */
package com.branovia.core.ldap.dtos;

import com.branovia.rest.dtos.BaseDto;

import java.util.List;

/**
 * Listing form of an LDAP server: no credentials, SSL flags or base DNs. Setters return this.
 */
public class ActiveDirectorySimpleDto extends BaseDto<ActiveDirectorySimpleDto> {

    /**
     * Stored and returned as the same list object, without copying.
     */
    private List<String> hosts;
    private String domain;
    /**
     * Port and enabled are boxed, so either can be null when it was never set.
     */
    private Integer port;
    private Boolean enabled;

    public List<String> getHosts() {
        return hosts;
    }

    public ActiveDirectorySimpleDto setHosts(List<String> hosts) {
        this.hosts = hosts;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public ActiveDirectorySimpleDto setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public ActiveDirectorySimpleDto setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public ActiveDirectorySimpleDto setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
