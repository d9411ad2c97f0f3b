/*
 * Maps one CVE row of PG_CVE to the update it belongs to, through the UPDATE_ID join column that
 * this entity owns. The fluent setters return this, and the id comes from the sequence and has no
 * setter.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import java.util.regex.Pattern;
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

/**
 * One CVE attached to an update, with its CVSS score stored in tenths (7.5 is 75).
 */
@Entity()
@Table(name = "PG_CVE")
@SequenceGenerator(name = "PG_CVE_SEQ", allocationSize = 500)
public class CVE extends BaseEntity {

    /**
     * Matches CVE- followed by four digits, a dash and at least four more digits, so CVE-1234-5678
     * and CVE-1234-56789 match but CVE-1234-567 does not.
     */
    public static final Pattern CVE_PATTERN = Pattern.compile("CVE-\\d{4}-\\d{4,}");

    /**
     * Ids come from PG_CVE_SEQ in blocks of 500, so most inserts need no round trip to the
     * sequence.
     */
    @Id
    @GeneratedValue(generator = "PG_CVE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "SCORE")
    private Integer score;

    /**
     * Lazy, so reading a CVE does not load its update until getUpdate is used inside an open
     * session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "UPDATE_ID")
    private UpdatePatch update;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CVE setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getScore() {
        return score;
    }

    public CVE setScore(Integer score) {
        this.score = score;
        return this;
    }

    public UpdatePatch getUpdate() {
        return update;
    }

    public CVE setUpdate(UpdatePatch update) {
        this.update = update;
        return this;
    }
}
