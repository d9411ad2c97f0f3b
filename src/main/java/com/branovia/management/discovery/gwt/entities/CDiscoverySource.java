/*
 * Summarises any discovery source for the client: the id from the base entity, plus name, type,
 * connection status and last error message. Setters return this for chaining, and setErrorMsg caps
 * the stored message length.
 */
package com.branovia.management.discovery.gwt.entities;

import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.vmanage.server.client.model.CBaseEntity;

public class CDiscoverySource extends CBaseEntity {
    private String name;
    private DiscoverySourceType type;
    private ConnectionStatus connectionStatus;
    private String errorMsg;

    public CDiscoverySource() {
    }

    /**
     * Runs the empty constructor first, then stores the id through the inherited setter.
     */
    public CDiscoverySource(final Long id) {
        this();
        setId(id);
    }

    public String getName() {
        return this.name;
    }

    public CDiscoverySource setName(final String name) {
        this.name = name;
        return this;
    }

    public DiscoverySourceType getType() {
        return this.type;
    }

    public CDiscoverySource setType(final DiscoverySourceType type) {
        this.type = type;
        return this;
    }

    public ConnectionStatus getConnectionStatus() {
        return this.connectionStatus;
    }

    public CDiscoverySource setConnectionStatus(final ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
        return this;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public CDiscoverySource setErrorMsg(String errorMsg) {
        // Truncate long messages to 200 characters, ending with an ellipsis
        if (errorMsg != null && errorMsg.length() > 200) {
            // For a 250-character message this keeps characters 0 to 196 and appends three dots,
            // giving exactly 200; a message of 200 or fewer characters, or null, is stored
            // unchanged.
            errorMsg = errorMsg.substring(0, 197) + "...";
        }
        this.errorMsg = errorMsg;
        return this;
    }
}
