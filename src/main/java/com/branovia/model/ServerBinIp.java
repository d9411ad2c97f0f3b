/*
 * Persistent record tying one bin IP string to an endpoint server. Many rows can point at the same
 * server through the ENDPOINT_SERVER_ID column.
 */
package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * An allocationSize of 1 makes each new id a separate sequence call.
 */
@Entity
@Table(name = "SERVER_BIN_IP")
@SequenceGenerator(name = "SERVER_BIN_IP_SEQ", allocationSize = 1)
public class ServerBinIp extends BaseEntity {

    @Id
    @GeneratedValue(generator = "SERVER_BIN_IP_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "ENDPOINT_SERVER_ID")
    private EndpointServer endpointServer;

    /**
     * Stored as plain text with no format check here; the mapping allows null.
     */
    @Column(name = "BIN_IP")
    private String binIp;


    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters it returns nothing, so it cannot be chained.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public ServerBinIp setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
        return this;
    }

    public String getBinIp() {
        return binIp;
    }

    public ServerBinIp setBinIp(String binIp) {
        this.binIp = binIp;
        return this;
    }
}
