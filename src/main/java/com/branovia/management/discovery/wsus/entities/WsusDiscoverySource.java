/*
 * JPA entity for a WSUS-type discovery source, stored in its own table and tied one-to-one to the
 * EndpointServer it reads from; the discriminator value marks its rows among other DiscoverySource
 * subtypes.
 */
package com.branovia.management.discovery.wsus.entities;

import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "WSUS_DISCOVERY_SOURCES")
@DiscriminatorValue("WSUS")
public class WsusDiscoverySource extends DiscoverySource {

    /**
     * The ENDPOINT_ID foreign key holds the linked server; on a new instance it stays null until
     * setEndpointServer is called.
     */
    @OneToOne
    @JoinColumn(name = "ENDPOINT_ID")
    private EndpointServer endpointServer;

    @Override
    public DiscoverySourceType getType() {
        return DiscoverySourceType.WSUS;
    }

    @Override
    public String getObjectDescription() {
        // The server is rendered by its own toString; a null server prints as "null" and does not
        // throw.
        return String.format("WSUS DS is named as %s using %s", this.getName(), this.endpointServer);
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public void setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
    }


}
