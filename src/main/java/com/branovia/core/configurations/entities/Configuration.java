/*
 * Stores one named setting per row of the CONFIGURATION table, read and written through plain
 * getters and setters.
 */
package com.branovia.core.configurations.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A key/value setting kept in the database (e.g. "schedulers.tools.overview.enabled").
 */
@Entity
@Table(name = "CONFIGURATION")
@SequenceGenerator(name = "CONFIGURATION_SEQ", allocationSize = 500)
public class Configuration extends BaseEntity {

    private static final long serialVersionUID = 5470016350786040932L;

    /**
     * Ids come from CONFIGURATION_SEQ with an allocation size of 500. Each sequence call reserves
     * a block of ids, so ids need not be consecutive.
     */
    @Id
    @GeneratedValue(generator = "CONFIGURATION_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Not null and unique, so each key has at most one row. Inserting a duplicate key fails with a
     * constraint error.
     */
    @Column(name = "KEY", nullable = false, unique = true)
    private String key;

    /**
     * The value may be null and holds at most 4096 characters.
     */
    @Column(name = "VALUE", length = 4096)
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
