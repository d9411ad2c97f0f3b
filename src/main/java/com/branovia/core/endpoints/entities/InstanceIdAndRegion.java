package com.branovia.core.endpoints.entities;

/**
 * An AWS instance of an endpoint server: the server's id, the instance's region and its id.
 */
public class InstanceIdAndRegion {

    private final Long id;
    private final String region;
    private final String instanceId;

    public InstanceIdAndRegion(Long id, String region, String instanceId) {
        this.id = id;
        this.region = region;
        this.instanceId = instanceId;
    }

    public Long getId() {
        return id;
    }

    public String getRegion() {
        return region;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return "InstanceIdAndRegion[id=" + id + ", region=" + region + ", instanceId=" + instanceId + "]";
    }
}
