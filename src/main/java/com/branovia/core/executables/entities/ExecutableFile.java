/*
 * JPA entity that keeps one named byte content in the EXECUTABLE_FILES table. The public
 * constructor rejects a null or empty name and null content before storing them, so a constructed
 * instance always has both. The persistence provider fills the id from the EXECUTABLE_FILES_SEQ
 * sequence on persist. The content column is a binary LOB marked for lazy fetching.
 */
package com.branovia.core.executables.entities;

import com.branovia.model.BaseEntity;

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

import org.apache.commons.lang.Validate;
import org.hibernate.annotations.Type;

/**
 * One named file of an executable, with its content.
 */
@Entity
@Table(name = "EXECUTABLE_FILES")
@SequenceGenerator(name = "EXECUTABLE_FILES_SEQ", allocationSize = 500)
public class ExecutableFile extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the provider persists the entity; allocationSize 500 on the generator above means
     * ids are reserved in blocks of 500.
     */
    @Id
    @GeneratedValue(generator = "EXECUTABLE_FILES_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME", nullable = false)
    private String name;

    /**
     * Lazy fetch lets loading the entity leave the bytes out until getContent is called, where the
     * provider supports lazy basic attributes.
     */
    @Column(name = "CONTENT", nullable = false)
    @Basic(optional = false, fetch = FetchType.LAZY)
    @Lob
    @Type(type = "org.hibernate.type.BinaryType")
    private byte[] content;

    // No-arg constructor for the persistence provider.
    private ExecutableFile() {

    }

    public ExecutableFile(String name, byte[] content) {
        // An empty name fails as well as a null one; both checks throw IllegalArgumentException.
        Validate.notEmpty(name, "File name is null or empty");
        Validate.notNull(content, "File content is null");
        this.name = name;
        // The array is stored as passed, not copied, so later writes by the caller show through.
        this.content = content;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        // Returns the stored array itself, so writing into it changes the entity's content.
        return content;
    }
}
