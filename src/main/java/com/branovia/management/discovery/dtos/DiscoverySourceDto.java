/*
 * Mutable transfer object for the generic discovery-source view. Each setter returns the same
 * instance, which lets the convertor build it in one chained expression. BaseDto is parameterised
 * with this class so that inherited setters can chain in the same way.
 */
package com.branovia.management.discovery.dtos;

import com.branovia.model.shared.ConnectionStatus;
import com.branovia.rest.dtos.BaseDto;

import java.util.Date;

public class DiscoverySourceDto extends BaseDto<DiscoverySourceDto> {

    private String name;
    private ConnectionStatus connectionStatus;
    private String errorMsg;
    private Date lastMonitored;
    /**
     * Holds the name of the DiscoverySourceType constant as a plain string, not the enum itself.
     */
    private String type;

    public String getName() {
        return name;
    }

    public DiscoverySourceDto setName(String name) {
        this.name = name;
        return this;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public DiscoverySourceDto setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public DiscoverySourceDto setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public Date getLastMonitored() {
        return lastMonitored;
    }

    public DiscoverySourceDto setLastMonitored(Date lastMonitored) {
        this.lastMonitored = lastMonitored;
        return this;
    }

    public String getType() {
        return type;
    }

    public DiscoverySourceDto setType(String type) {
        this.type = type;
        return this;
    }
}
