/*
 * JPA entity that groups at least one ExecutableFile under a generated id in the EXECUTABLES
 * table. The entity owns its files: cascading all operations and removing orphans means files are
 * saved and deleted with it, and are deleted when dropped from the list.
 */
package com.branovia.core.executables.entities;

import com.branovia.model.BaseEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang.Validate;

@Entity
@Table(name = "EXECUTABLES")
@SequenceGenerator(name = "EXECUTABLES_SEQ", allocationSize = 500)
public class Executable extends BaseEntity {
    private static final long serialVersionUID = 1281995573418264836L;
    @Id
    @GeneratedValue(generator = "EXECUTABLES_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * On this unidirectional mapping, the EXECUTABLE_ID join column lives in the file table.
     */
    @OneToMany(cascade = { CascadeType.ALL }, orphanRemoval = true)
    @JoinColumn(name = "EXECUTABLE_ID")
    private List<ExecutableFile> files = new ArrayList<>();

    // No-arg constructor for the persistence provider.
    private Executable() {

    }

    public Executable(ExecutableFile... files) {
        // Throws IllegalArgumentException for a null or zero-length array.
        Validate.notEmpty(files, "Executable files array is null or empty");
        this.files.addAll(Arrays.asList(files));
    }

    public Long getId() {
        return id;
    }

    public List<ExecutableFile> getFiles() {
        // Read-only view: callers cannot add or remove files.
        return Collections.unmodifiableList(files);
    }

}
