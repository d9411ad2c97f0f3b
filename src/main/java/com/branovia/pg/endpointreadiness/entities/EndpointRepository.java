/*
 * Stores one repository reported for an endpoint: its identifier string, enabled flag, package
 * count and whether it carries update info. The row's ENDPOINT_ID is the column
 * EndpointReadiness.repositories is loaded by, and this side maps the same column to an
 * EndpointServer. All setters except the id's are public and return this for chaining.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.EndpointServer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "PG_ENDPOINT_REPO")
@SequenceGenerator(name = "PG_ENDPOINT_REPO_SEQ")
public class EndpointRepository extends BaseEntity {

    /**
     * The id is drawn from the PG_ENDPOINT_REPO_SEQ sequence when the entity is persisted; there
     * is no setter, so it is null before then.
     */
    @Id
    @GeneratedValue(generator = "PG_ENDPOINT_REPO_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * This link is loaded only on first access. It writes ENDPOINT_ID, so the server chosen here
     * decides which endpoint's readiness list the row appears in.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ENDPOINT_ID")
    private EndpointServer endpointServer;

    @Column(name = "REPO_ID")
    private String repoId;

    /**
     * These are boxed types, so enabled, the package count and the update info flag may each be
     * null.
     */
    @Column(name = "ENABLED")
    private Boolean enabled;

    @Column(name = "NUM_PACKAGES")
    private Integer numPackages;

    @Column(name = "HAS_UPDATE_INFO")
    private Boolean hasUpdateInfo;

    public Long getId() {
        return id;
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public EndpointRepository setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
        return this;
    }

    public String getRepoId() {
        return repoId;
    }

    public EndpointRepository setRepoId(String repoId) {
        this.repoId = repoId;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public EndpointRepository setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Integer getNumPackages() {
        return numPackages;
    }

    public EndpointRepository setNumPackages(Integer numPackages) {
        this.numPackages = numPackages;
        return this;
    }

    public Boolean getHasUpdateInfo() {
        return hasUpdateInfo;
    }

    public EndpointRepository setHasUpdateInfo(Boolean hasUpdateInfo) {
        this.hasUpdateInfo = hasUpdateInfo;
        return this;
    }

}
