/*
 * JPA entity of the CATEGORY table, keyed by a sequence-generated id. The name is a required
 * column and the only field that can change after construction.
 */
package com.branovia.management.categories.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A category that configuration packages are sorted into. Names are unique.
 */
@Entity
@Table(name = "CATEGORY")
@SequenceGenerator(name = "CATEGORY_SEQ", allocationSize = 500)
public class Category extends BaseEntity {

    private static final long serialVersionUID = -1787004452331735263L;

    /**
     * With allocationSize 500, the provider can reserve up to 500 ids per sequence fetch, so ids
     * may have gaps.
     */
    @Id
    @GeneratedValue(generator = "CATEGORY_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME", nullable = false, unique = true)
    private String name;

    /**
     * JPA needs this no-argument constructor.
     */
    public Category() {
    }

    /**
     * The id stays null until the entity is persisted.
     */
    public Category(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
