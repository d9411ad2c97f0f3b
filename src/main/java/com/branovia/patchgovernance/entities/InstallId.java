/*
 * Stores one pairing of an update id with an install id string per row in PG_UPDATE_INSTALL_ID.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity()
@Table(name = "PG_UPDATE_INSTALL_ID")

public class InstallId extends BaseEntity {


    /**
     * Uses AUTO generation, which leaves the strategy to the persistence provider, unlike the
     * named sequences of sibling entities.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * A plain numeric column rather than a relation, so no join to UpdatePatch is made or checked
     * here.
     */
    @Column(name = "UPDATE_ID")
    private Long updateId;

    @Column(name = "INSTALL_ID")
    private String installId;

    public Long getId() {
        return id;
    }

    public Long getUpdateId() {
        return updateId;
    }

    public InstallId setUpdateId(Long updateId) {
        this.updateId = updateId;
        return this;
    }

    public String getInstallId() {
        return installId;
    }

    public InstallId setInstallId(String installId) {
        this.installId = installId;
        return this;
    }
}
