package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.vmanage.server.client.model.CBaseEntity;

/**
 * Base of the client views of each discovery source kind: the id, the name, and the kind each
 * subclass names.
 */
public abstract class AbstractDiscoverySource extends CBaseEntity {
    private String name;

    protected AbstractDiscoverySource() {
    }

    protected AbstractDiscoverySource(Long id, String name) {
        setId(id);
        setName(name);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract DiscoverySourceType getDiscoverySourceType();
}
