/*
 * Persists a named script with its text, an optional comment, the Library it belongs to, the
 * AppUser who created it and its creation time. The library field is the owning side of
 * Library.scripts, so setLibrary is what writes LIBRARY_ID.
 */
package com.branovia.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

/**
 * A script saved in a library by a user.
 */
@Entity
@Table(name = "SCRIPT")
@SequenceGenerator(name = "SCRIPT_SEQ", allocationSize = 500)
public class Script extends BaseEntity {

    private static final long serialVersionUID = 7744396702470224566L;

    @Id
    @GeneratedValue(generator = "SCRIPT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    /**
     * The script body goes to a long text column through TextType, unlike comment, which uses a
     * column of default length.
     */
    @Column(name = "TEXT")
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    private String text;

    @ManyToOne
    @JoinColumn(name = "LIBRARY_ID")
    private Library library;

    @Column(name = "COMMENT")
    private String comment;

    /**
     * Links to the creating AppUser through CREATOR_ID. Nothing here sets it or creationDate, so
     * both stay null unless the caller sets them.
     */
    @ManyToOne
    @JoinColumn(name = "CREATOR_ID")
    private AppUser creator;

    @Column(name = "CREATION_DATE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Library getLibrary() {
        return library;
    }

    public void setLibrary(Library library) {
        this.library = library;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public AppUser getCreator() {
        return creator;
    }

    public void setCreator(AppUser creator) {
        this.creator = creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
