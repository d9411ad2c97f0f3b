/*
 * Persists a named library and exposes the scripts whose LIBRARY_ID points at it. The scripts list
 * has only a getter, so the link is made through Script.setLibrary.
 */
package com.branovia.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A named library that holds scripts.
 */
@Entity
@Table(name = "LIBRARY")
@SequenceGenerator(name = "LIBRARY_SEQ", allocationSize = 500)
public class Library extends BaseEntity {

    private static final long serialVersionUID = -2385186787377165329L;

    @Id
    @GeneratedValue(generator = "LIBRARY_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "NAME")
    private String name;

    /**
     * This is the inverse side of Script.library. The list starts empty and loads lazily, and
     * adding a script here without setting its library saves no link.
     */
    @OneToMany(mappedBy = "library")
    private List<Script> scripts = new ArrayList<>();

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

    public List<Script> getScripts() {
        return scripts;
    }
}
