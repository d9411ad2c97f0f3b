/*
 * Maps one PG_WSUS_SERVER row: a uid declared unique, its domain name, where it was discovered,
 * its parent server and the endpoint server it matches. Servers form a tree through parentWsus,
 * and the root of that tree is the master. JPA lifecycle events of this entity go to
 * PgWsusServerEntityListener. The fluent setters, setId included, return this.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.ChangeAwareEntity;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.entities.listeners.PgWsusServerEntityListener;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A WSUS server: the master (no parent) or a replica below it, matched to its endpoint server.
 */
@Entity
@Table(name = "PG_WSUS_SERVER")
@EntityListeners(PgWsusServerEntityListener.class)
@SequenceGenerator(name = "PG_WSUS_SERVER_SEQ", allocationSize = 500)
public class PgWsusServer extends ChangeAwareEntity {

    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -1169869337370484914L;

    @Id
    @GeneratedValue(generator = "PG_WSUS_SERVER_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Declared unique, so schema generation adds a unique constraint on UID.
     */
    @Column(name = "UID", unique = true)
    private String uid;

    @Column(name = "FULL_DOMAIN_NAME")
    private String fullDomainName;

    /**
     * Many-to-one is eager by JPA default, so the discovery source loads together with the server.
     */
    @ManyToOne
    @JoinColumn(name = "DISCOVERY_SOURCE_ID")
    private DiscoverySource discoverySource;

    /**
     * Self-reference through PARENT_WSUS_ID; it is also eager by default, so loading a replica
     * loads its ancestors up to the master.
     */
    @ManyToOne
    @JoinColumn(name = "PARENT_WSUS_ID")
    private PgWsusServer parentWsus;

    /**
     * This side owns the ENDPOINT_SERVER_ID column, so the link is saved from the server, not from
     * the endpoint server.
     */
    @OneToOne
    @JoinColumn(name = "ENDPOINT_SERVER_ID")
    private EndpointServer endpointServer;

    public Long getId() {
        return id;
    }

    public PgWsusServer setId(Long id) {
        this.id = id;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public PgWsusServer setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getFullDomainName() {
        return fullDomainName;
    }

    public PgWsusServer setFullDomainName(String fullDomainName) {
        this.fullDomainName = fullDomainName;
        return this;
    }

    public DiscoverySource getDiscoverySource() {
        return discoverySource;
    }

    public PgWsusServer setDiscoverySource(DiscoverySource discoverySource) {
        this.discoverySource = discoverySource;
        return this;
    }

    /**
     * Null for the master.
     */
    public PgWsusServer getParentWsus() {
        return parentWsus;
    }

    public PgWsusServer setParentWsus(PgWsusServer parentWsus) {
        this.parentWsus = parentWsus;
        return this;
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public PgWsusServer setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
        return this;
    }

    @Override
    public String toString() {
        // Prints only scalar fields, so it neither walks the parent chain nor touches the
        // discovery source or endpoint server.
        return "PgWsusServer[id=" + id + ", uid=" + uid + ", fullDomainName=" + fullDomainName + "]";
    }
}
