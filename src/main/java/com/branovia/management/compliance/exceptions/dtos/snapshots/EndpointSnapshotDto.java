package com.branovia.management.compliance.exceptions.dtos.snapshots;

import java.util.List;

/**
 * An endpoint as it stood when the snapshot was taken; filled by copying the endpoint's
 * properties of the same names. Setters return this for chaining.
 */
public class EndpointSnapshotDto {
    private Long id;
    private String name;
    private String hostName;
    private String dnsName;
    private List<String> ips;

    public Long getId() {
        return id;
    }

    public EndpointSnapshotDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public EndpointSnapshotDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public EndpointSnapshotDto setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public String getDnsName() {
        return dnsName;
    }

    public EndpointSnapshotDto setDnsName(String dnsName) {
        this.dnsName = dnsName;
        return this;
    }

    public List<String> getIps() {
        return ips;
    }

    public EndpointSnapshotDto setIps(List<String> ips) {
        this.ips = ips;
        return this;
    }
}
