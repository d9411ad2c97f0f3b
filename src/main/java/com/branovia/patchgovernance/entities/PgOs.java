/*
 * Maps one row of PG_OS: an OS name and an architecture, both stored as enum constant names. The
 * fluent setters return this, and the id comes from the sequence and has no setter.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsName;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * One operating system an update applies to; the UPDATE_ID column is owned by UpdatePatch.
 */
@Entity()
@Table(name = "PG_OS")
@SequenceGenerator(name = "PG_OS_SEQ", allocationSize = 500)
public class PgOs extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_OS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Stored as the constant name, so renaming an OsName constant leaves existing rows that hold
     * the old name unmappable.
     */
    @Column(name = "NAME")
    @Enumerated(EnumType.STRING)
    private OsName name;

    /**
     * Defaults to UNKNOWN, so a row saved without setting the architecture stores UNKNOWN rather
     * than null; an explicit setArchitecture(null) is still stored as null.
     */
    @Column(name = "ARCHITECTURE")
    @Enumerated(EnumType.STRING)
    private OsArchitecture architecture = OsArchitecture.UNKNOWN;

    public Long getId() {
        return id;
    }

    public OsName getName() {
        return name;
    }

    public PgOs setName(OsName name) {
        this.name = name;
        return this;
    }

    public OsArchitecture getArchitecture() {
        return architecture;
    }

    public PgOs setArchitecture(OsArchitecture architecture) {
        this.architecture = architecture;
        return this;
    }
}
