/*
 * JPA entity that holds a required byte array in the BINARY_CONTENT table, keyed by a
 * sequence-generated id.
 */
package com.branovia.model;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "BINARY_CONTENT")
@SequenceGenerator(name = "BINARY_CONTENT_SEQ", allocationSize = 500)
public class BinaryContent extends BaseEntity {

    private static final long serialVersionUID = 923412699894509401L;

    /**
     * An allocation size of 500 lets Hibernate hand out up to 500 ids per sequence fetch, so
     * stored ids can have gaps.
     */
    @Id
    @GeneratedValue(generator = "BINARY_CONTENT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "CONTENT", nullable = false)
    @Basic(optional = false, fetch = FetchType.LAZY)
    @Lob
    @Type(type = "org.hibernate.type.BinaryType")
    private byte[] content;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The stored array itself is returned, so changes to it change the entity's content.
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Returns this so calls can be chained.
     */
    public BinaryContent setContent(byte[] content) {
        this.content = content;
        return this;
    }

}
