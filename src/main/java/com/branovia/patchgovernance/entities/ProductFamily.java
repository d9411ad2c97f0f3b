/*
 * Maps one row of PG_PRODUCT_FAMILY that holds a product family name. The id comes from
 * PG_PRODUCT_FAMILY_SEQ and has no setter, and setName returns this for chaining.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * One product family name attached to an update; the UPDATE_ID column is owned by UpdatePatch.
 */
@Entity()
@Table(name = "PG_PRODUCT_FAMILY")
@SequenceGenerator(name = "PG_PRODUCT_FAMILY_SEQ", allocationSize = 500)
public class ProductFamily extends BaseEntity {

    /**
     * Ids are handed out in blocks of 500, so most inserts skip a round trip to the sequence.
     */
    @Id
    @GeneratedValue(generator = "PG_PRODUCT_FAMILY_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ProductFamily setName(String name) {
        this.name = name;
        return this;
    }
}
