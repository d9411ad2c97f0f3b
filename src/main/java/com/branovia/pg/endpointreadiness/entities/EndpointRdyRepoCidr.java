/*
 * JPA entity holding one CIDR string for a readiness settings repository. It is the owning side of
 * the link: REPO_ID is written from the repository field, so a new row must have setRepository
 * called for the relation to be saved. Setters return this for chaining.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "PG_RDY_SETTINGS_CIDR")
public class EndpointRdyRepoCidr extends BaseEntity {

    /**
     * Uses the PG_RDY_SETTINGS_REPO_SEQ generator declared on EndpointRdySettingsRepo, so ids come
     * from the same sequence as repositories and repository names.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PG_RDY_SETTINGS_REPO_SEQ")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "REPO_ID")
    private EndpointRdySettingsRepo repository;

    @Column(name = "CIDR")
    private String cidr;

    public Long getId() {
        return id;
    }

    public EndpointRdySettingsRepo getRepository() {
        return repository;
    }

    public EndpointRdyRepoCidr setRepository(EndpointRdySettingsRepo repository) {
        this.repository = repository;
        return this;
    }

    public String getCidr() {
        return cidr;
    }

    public EndpointRdyRepoCidr setCidr(String cidr) {
        this.cidr = cidr;
        return this;
    }
}
