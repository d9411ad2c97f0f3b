/*
 * Persists a tag with name, colour, source, creation time and creating user, and derives a key
 * from the name by cutting at the first '='. The static getKey works on any name string, and the
 * instance method applies it to this tag's name.
 */
package com.branovia.model;

import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

/**
 * A tag that endpoint servers carry (ENDPOINT_SERVER_TAG). A name is unique within its source.
 */
@Entity
@Table(name = "TAG", uniqueConstraints = @UniqueConstraint(columnNames = {"SOURCE", "NAME"}))
@SequenceGenerator(name = "TAG_SEQ", allocationSize = 500)
public class Tag extends BaseEntity {

    private static final long serialVersionUID = -3170385391958208717L;

    @Id
    @GeneratedValue(generator = "TAG_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    // Name and source are both non-null and unique together, so a name may exist once per source.
    // A second tag with the same source and name fails at the database, while the same name under
    // another source is allowed.
    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "COLOR")
    @Enumerated(EnumType.STRING)
    private TagColor color;

    // The source is stored by enum constant name, so renaming a TagSource constant breaks existing
    // rows and their uniqueness.
    @Column(name = "SOURCE", nullable = false)
    @Enumerated(EnumType.STRING)
    private TagSource source;

    @Column(name = "CREATION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    @ManyToOne
    @JoinColumn(name = "CREATED_BY_ID")
    private AppUser createdBy;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TagColor getColor() {
        return color;
    }

    public void setColor(TagColor color) {
        this.color = color;
    }

    public TagSource getSource() {
        return source;
    }

    public void setSource(TagSource source) {
        this.source = source;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public AppUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(AppUser createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * The key of a tag named "key=value" (as AWS tags are), e.g. "env" for "env=prod"; a name
     * without "=" is its own key.
     */
    public static String getKey(String name) {
        // Null in gives null out, so getKey() on a tag with no name returns null.
        if (name == null) {
            return null;
        }
        // The cut is at the first '=', so "env=prod" gives "env" (index 3) and "a=b=c" gives "a".
        // indexOf returns -1 when there is no '=', and then the whole name is the key.
        int separator = name.indexOf('=');
        return separator < 0 ? name : name.substring(0, separator);
    }

    public String getKey() {
        return getKey(name);
    }

    @Override
    public String toString() {
        // Prints id, source and name, which is the pair that makes a tag unique.
        return "Tag[id=" + id + ", source=" + source + ", name=" + name + "]";
    }
}
