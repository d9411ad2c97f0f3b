/*
 * Persists one KB article string attached to an UpdatePatch in PG_KB_ARTICLE. Because the link is
 * many-to-one, an update can carry several articles, each stored as its own row.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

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

@Entity()
@Table(name = "PG_KB_ARTICLE")
@SequenceGenerator(name = "PG_KB_ARTICLE_SEQ", allocationSize = 500)
public class KbArticle extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_KB_ARTICLE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "KB_ARTICLE")
    private String kbArticle;

    /**
     * Loaded lazily and owned by this side, so the UPDATE_ID column is written from whatever
     * setUpdate last assigned.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "UPDATE_ID")
    private UpdatePatch update;

    public Long getId() {
        return id;
    }

    public String getKbArticle() {
        return kbArticle;
    }

    public KbArticle setKbArticle(String kbArticle) {
        this.kbArticle = kbArticle;
        return this;
    }

    public UpdatePatch getUpdate() {
        return update;
    }

    /**
     * Returns this, so the article text and the update can be set in one chain.
     */
    public KbArticle setUpdate(UpdatePatch update) {
        this.update = update;
        return this;
    }
}
