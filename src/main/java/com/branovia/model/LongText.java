/*
 * JPA entity holding required text in LONG_TEXT. Its HASH column stores the text's
 * String.hashCode() widened to long. setContent stores new text only when that hash differs from
 * the stored one, so the hash and content are set together.
 */
package com.branovia.model;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "LONG_TEXT")
@SequenceGenerator(name = "LONG_TEXT_SEQ", allocationSize = 500)
public class LongText extends BaseEntity {

    private static final long serialVersionUID = 6511780413705906866L;

    /**
     * Ids come from a sequence allocated 500 at a time, so gaps between ids are expected.
     */
    @Id
    @GeneratedValue(generator = "LONG_TEXT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "CONTENT", nullable = false)
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    private String content;

    @Column(name = "HASH", nullable = false)
    private Long hash;

    @Override
    public Long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public LongText setContent(String content) {
        // A null argument leaves both content and hash unchanged. Text with the same hash code as
        // the current content is also not stored: "Aa" and "BB" both hash to 2112, so replacing
        // one with the other keeps the old text.
        if (setHashIfRequired(content)) {
            this.content = content;
        }
        return this;
    }

    public Long getHash() {
        return hash;
    }

    // Updates the stored hash and reports whether the content is new, judged by its hash code
    private boolean setHashIfRequired(String content) {
        boolean newContent = false;
        if (content != null) {
            // The int hash code is widened to long, so negative values stay negative.
            long newHash = content.hashCode();
            // The stored hash is null before the first assignment, so the first non-null content
            // always counts as new.
            if (!Objects.equals(Long.valueOf(content.hashCode()), hash)) {
                hash = newHash;
                newContent = true;
            }
        }
        return newContent;
    }
}
