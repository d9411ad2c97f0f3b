/*
 * JPA entity for a readiness settings repository: a name, an operating system, an enabled flag,
 * and lists of child name and CIDR rows. The children hold the foreign key, so the lists here are
 * the inverse side. Cascade ALL with orphan removal means persisting, merging or removing this
 * entity does the same to its children, and a child dropped from a loaded list is deleted.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.BaseEntity;
import com.branovia.os.OsName;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "PG_RDY_SETTINGS_REPO")
@SequenceGenerator(name = "PG_RDY_SETTINGS_REPO_SEQ")
public class EndpointRdySettingsRepo extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "PG_RDY_SETTINGS_REPO_SEQ")
    private Long id;

    @Column(name = "NAME")
    private String name;

    /**
     * EnumType.STRING stores the constant's name, so renaming an OsName constant stops existing
     * rows from reading back.
     */
    @Column(name = "OS")
    @Enumerated(EnumType.STRING)
    private OsName osName;

    @Column(name = "ENABLED")
    private Boolean enabled;

    // inverse side, mapped by EndpointRdyRepoName.repository
    @OneToMany(mappedBy = "repository", cascade = CascadeType.ALL, orphanRemoval = true)
    List<EndpointRdyRepoName> repoNames;

    // inverse side, mapped by EndpointRdyRepoCidr.repository
    @OneToMany(mappedBy = "repository", cascade = CascadeType.ALL, orphanRemoval = true)
    List<EndpointRdyRepoCidr> cidrList;

    public EndpointRdySettingsRepo() {
        super();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public EndpointRdySettingsRepo setName(final String name) {
        this.name = name;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public EndpointRdySettingsRepo setEnabled(final Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public OsName getOsName() {
        return osName;
    }

    public EndpointRdySettingsRepo setOsName(final OsName osName) {
        this.osName = osName;
        return this;
    }

    public List<EndpointRdyRepoName> getRepoNames() {
        return repoNames;
    }

    /**
     * Replaces the list reference only; each child's repository field must also point to this
     * entity, since only that side writes REPO_ID.
     */
    public EndpointRdySettingsRepo setRepoNames(final List<EndpointRdyRepoName> names) {
        this.repoNames = names;
        return this;
    }

    public List<EndpointRdyRepoCidr> getCidrList() {
        return cidrList;
    }

    public EndpointRdySettingsRepo setCidrList(final List<EndpointRdyRepoCidr> cidrList) {
        this.cidrList = cidrList;
        return this;
    }

    /**
     * Unlike the child entities, the id can be set directly; the primitive long parameter means it
     * can never be set back to null through this method.
     */
    public EndpointRdySettingsRepo setId(final long id) {
        this.id = id;
        return this;
    }
}
