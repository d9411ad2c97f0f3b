/*
 * Client view of a WSUS discovery source, holding only a host string besides the inherited id and
 * name, and always reporting the WSUS type. The converter fills the host from the linked endpoint
 * server or with a placeholder text.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;

public class CWsusDiscoverySource extends AbstractDiscoverySource {
    private String host;

    public CWsusDiscoverySource() {
    }

    public CWsusDiscoverySource(Long sourceId, String sourceName) {
        super(sourceId,sourceName);
    }

    @Override
    public DiscoverySourceType getDiscoverySourceType() {
        return DiscoverySourceType.WSUS;
    }

    public String getHost() {
        return this.host;
    }
    public CWsusDiscoverySource setHost(String host) {
        this.host = host;
        return this;
    }
}
