/*
 * JPA entity holding one name entry for a readiness settings repository. It owns the link: REPO_ID
 * is written from the repository field, so a new row must have setRepository called for the
 * relation to be saved. Setters return this for chaining.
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
@Table(name = "PG_RDY_SETTINGS_REPO_NAME")
public class EndpointRdyRepoName extends BaseEntity {

    /**
     * Uses the PG_RDY_SETTINGS_REPO_SEQ generator declared on EndpointRdySettingsRepo, so ids come
     * from the same sequence as repositories and CIDR rows.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PG_RDY_SETTINGS_REPO_SEQ")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "REPO_ID")
    private EndpointRdySettingsRepo repository;

    @Column(name = "NAME")
    private String name;

    public Long getId() {
        return id;
    }

    public EndpointRdySettingsRepo getRepository() {
        return repository;
    }

    public EndpointRdyRepoName setRepository(EndpointRdySettingsRepo repository) {
        this.repository = repository;
        return this;
    }

    public String getName() {
        return name;
    }

    public EndpointRdyRepoName setName(String name) {
        this.name = name;
        return this;
    }
}
