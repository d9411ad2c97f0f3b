/*
 * Holds the persistent fields that script entities share: name, source file name and text. Each
 * @MappedSuperclass subclass maps these into its own table, because a mapped superclass has no
 * table of its own.
 */
package com.branovia.model;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.SequenceGenerator;

import org.hibernate.annotations.Type;

/**
 * A script file kept in the database: its name, the name of the file it came from and its text.
 */
@MappedSuperclass
@SequenceGenerator(name = "BASE_SCRIPT_SEQ", allocationSize = 500)
public abstract class BaseScript extends BaseEntity {

    private static final long serialVersionUID = 3394734012350958254L;

    /**
     * Every subclass uses the BASE_SCRIPT_SEQ generator, which hands out ids in blocks of 500.
     */
    @Id
    @GeneratedValue(generator = "BASE_SCRIPT_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "FILE_NAME")
    private String fileName;

    /**
     * TextType stores the text in a long text column, so script size is not bound by a column
     * length.
     */
    @Column(name = "CONTENT")
    @Lob
    @Type(type = "org.hibernate.type.TextType")
    private String content;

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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
