/*
 * Stores a user's dated note on a compliance exception, built once through the public constructor
 * and then only read.
 */
package com.branovia.management.compliance.exceptions.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * There are no setters, and the exception, author and create date columns are not updatable, so a
 * comment is fixed once created. The database deletes it with its exception (the clean-up of old
 * closed exceptions deletes them in bulk).
 */
@Entity
@Table(name = "COMPLIANCE_EXCEPTION_COMMENTS")
@SequenceGenerator(name = "COMPLIANCE_EXCEPTION_COMMENTS_SEQ", allocationSize = 500)
public class ComplianceExceptionComment extends BaseEntity {
    /**
     * Ids come in blocks of 500 from this entity's own sequence.
     */
    @Id
    @GeneratedValue(generator = "COMPLIANCE_EXCEPTION_COMMENTS_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "EXCEPTION_ID", nullable = false, updatable = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ComplianceException exception;

    @ManyToOne
    @JoinColumn(name = "AUTHOR_ID", nullable = false, updatable = false)
    private AppUser author;

    @Column(name = "CREATE_DATE", nullable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Holds up to 2048 characters and may be null; the constructor checks neither, so only the
     * database column enforces the length.
     */
    @Column(name = "COMMENT", length = 2048)
    private String comment;

    /**
     * Lets JPA instantiate rows on load; because it is private, application code must use the full
     * constructor.
     */
    private ComplianceExceptionComment() {
    }

    /**
     * Takes the values as given without checks; a null exception, author or create date fails only
     * when the insert is flushed, because those columns are not nullable.
     */
    public ComplianceExceptionComment(ComplianceException exception, AppUser author, Date createDate, String comment) {
        this.exception = exception;
        this.author = author;
        this.createDate = createDate;
        this.comment = comment;
    }

    public Long getId() {
        return id;
    }

    public ComplianceException getException() {
        return exception;
    }

    public AppUser getAuthor() {
        return author;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getComment() {
        return comment;
    }
}
