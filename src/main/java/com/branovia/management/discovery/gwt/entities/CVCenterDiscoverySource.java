/*
 * Holds vCenter connection settings for the client: host, user name, password and an optional call
 * rate limit. It always reports the VSPHERE type, and each setter returns this for chaining after
 * the id-and-name constructor.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

public class CVCenterDiscoverySource extends AbstractDiscoverySource {
    private String host;
    private String userName;
    private String password;
    /**
     * Boxed, so an unset limit is null rather than 0.
     */
    private Integer callRateLimit;

    public CVCenterDiscoverySource() {
    }

    public CVCenterDiscoverySource(Long sourceId, String sourceName) {
        super(sourceId,sourceName);
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.VSPHERE;
    }

    public String getHost() {
        return this.host;
    }
    public CVCenterDiscoverySource setHost(String host) {
        this.host = host;
        return this;
    }
    public String getUserName() {
        return this.userName;
    }
    public CVCenterDiscoverySource setUserName(String userName) {
        this.userName = userName;
        return this;
    }
    public String getPassword() {
        return this.password;
    }
    public CVCenterDiscoverySource setPassword(String password) {
        this.password = password;
        return this;
    }

    public CVCenterDiscoverySource setCallRateLimit(Integer callRateLimit) {
        this.callRateLimit = callRateLimit;
        return this;
    }

    public Integer getCallRateLimit() {
        return callRateLimit;
    }
}
