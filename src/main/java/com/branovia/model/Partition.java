/*
 * Persists one partition's name and sizes, with each size a nullable Long. The setters return
 * this, so a row can be filled in one chain, e.g. new
 * Partition().setName(n).setAllocated(a).setUtilized(u).
 */
package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * One disk partition of an endpoint's hardware state, in KB, with the used share in percent.
 */
@Entity
@Table(name = "PARTITION")
@SequenceGenerator(name = "PARTITION_SEQ", allocationSize = 500)
public class Partition extends BaseEntity {

    private static final long serialVersionUID = 1450230962418335466L;

    @Id
    @GeneratedValue(generator = "PARTITION_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "ALLOCATED_KB")
    private Long allocated;

    @Column(name = "UTILIZED_KB")
    private Long utilized;

    /**
     * The percentage is stored as given; nothing here computes it from allocated and utilized.
     */
    @Column(name = "PERCENTAGE")
    private Long percentage;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Partition setName(String name) {
        this.name = name;
        return this;
    }

    public Long getAllocated() {
        return allocated;
    }

    public Partition setAllocated(Long allocated) {
        this.allocated = allocated;
        return this;
    }

    public Long getUtilized() {
        return utilized;
    }

    public Partition setUtilized(Long utilized) {
        this.utilized = utilized;
        return this;
    }

    public Long getPercentage() {
        return percentage;
    }

    public Partition setPercentage(Long percentage) {
        this.percentage = percentage;
        return this;
    }
}
