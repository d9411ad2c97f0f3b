/*
 * A JPA entity for one row of PG_UPDATE_ADV_FIX. Each row pairs a wrong advisory id with an
 * update, and holds that update's descriptive text and a processed flag. Fields are read through
 * Lombok getters and written through fluent setters that return the same instance, so a record can
 * be built in one chained expression. Equality and hashing depend on wrongAdvisoryId and updateId
 * alone, never on the generated id.
 */
package com.branovia.patchgovernance.entities;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;

/**
 * Does not extend BaseEntity; the id is a Short, limiting ids to 32767.
 */
@Entity
@Table(name = "PG_UPDATE_ADV_FIX")
@SequenceGenerator(name = "PG_UPDATE_ADV_FIX_SEQ", allocationSize = 1)
public class UpdatePatchAdvisoryFix {

    /**
     * There is no setter, so the persistence provider assigns this value. Because equals ignores
     * it, an unsaved instance can equal a saved one.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "PG_UPDATE_ADV_FIX_SEQ")
    @Getter
    private Short id;

    /**
     * This field is half of the equality key. Changing it, or updateId, after the instance is
     * placed in a HashSet or used as a HashMap key leaves it under a stale hash.
     */
    @Column(name = "WRONG_ADV_ID")
    @Getter
    private String wrongAdvisoryId;

    @Column(name = "UPDATE_ID")
    @Getter
    private String updateId;

    @Column(name = "INSTALL_ID")
    @Getter
    private String installId;

    @Column(name = "TITLE")
    @Getter
    private String title;

    @Column(name = "OS")
    @Getter
    private String operationSystem;

    @Column(name = "PRODUCT")
    @Getter
    private String product;

    @Column(name = "CATEGORY")
    @Getter
    private String category;

    @Column(name = "SEVERITY")
    @Getter
    private String severity;

    /**
     * Kept as raw text; nothing here parses or validates it.
     */
    @Column(name = "CREATION_TIME")
    @Getter
    private String creationTime;

    @Column(name = "ORIGIN_NAME")
    @Getter
    private String originName;

    @Column(name = "PACKAGES")
    @Getter
    private String packages;

    /**
     * Starts false. Because it is a Boolean, isProcessed can return null after setProcessed(null).
     */
    @Column(name = "PROCESSED")
    private Boolean processed = Boolean.FALSE;

    /**
     * Not persisted. It is false on every instance loaded from the database until set.
     */
    @Transient
    @Getter
    private boolean visible;

    /**
     * Setters return this for chaining. For example, new
     * UpdatePatchAdvisoryFix().setWrongAdvisoryId("a").setUpdateId("b") equals any other instance
     * with "a" and "b", whatever its title or packages.
     */
    public UpdatePatchAdvisoryFix setWrongAdvisoryId(String wrongAdvisoryId) {
        this.wrongAdvisoryId = wrongAdvisoryId;
        return this;
    }

    public UpdatePatchAdvisoryFix setUpdateId(String updateId) {
        this.updateId = updateId;
        return this;
    }

    public UpdatePatchAdvisoryFix setTitle(String title) {
        this.title = title;
        return this;
    }

    public UpdatePatchAdvisoryFix setOperationSystem(String operationSystem) {
        this.operationSystem = operationSystem;
        return this;
    }

    public UpdatePatchAdvisoryFix setProduct(String product) {
        this.product = product;
        return this;
    }

    public UpdatePatchAdvisoryFix setCategory(String category) {
        this.category = category;
        return this;
    }

    public UpdatePatchAdvisoryFix setSeverity(String severity) {
        this.severity = severity;
        return this;
    }

    public UpdatePatchAdvisoryFix setCreationTime(String creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public UpdatePatchAdvisoryFix setPackages(String packages) {
        this.packages = packages;
        return this;
    }

    /**
     * Unboxing a null result into a boolean throws NullPointerException, so test it with
     * Boolean.TRUE.equals(...).
     */
    public Boolean isProcessed() {
        return processed;
    }

    public UpdatePatchAdvisoryFix setProcessed(Boolean processed) {
        this.processed = processed;
        return this;
    }

    public UpdatePatchAdvisoryFix setOriginName(String originName) {
        this.originName = originName;
        return this;
    }

    public UpdatePatchAdvisoryFix setInstallId(String installId) {
        this.installId = installId;
        return this;
    }

    /**
     * The setter changes only this in-memory instance, since the field is not persisted.
     */
    public UpdatePatchAdvisoryFix setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using instanceof rather than a class comparison lets subclass instances compare equal.
        if (!(o instanceof UpdatePatchAdvisoryFix)) return false;
        UpdatePatchAdvisoryFix that = (UpdatePatchAdvisoryFix) o;
        // Two instances whose wrongAdvisoryId and updateId are both null compare equal, because
        // Objects.equals(null, null) is true.
        return Objects.equals(wrongAdvisoryId, that.wrongAdvisoryId) && Objects.equals(updateId, that.updateId);
    }

    @Override
    public int hashCode() {
        // This hash is built from the same two fields equals compares, so equal instances always
        // hash alike.
        return Objects.hash(wrongAdvisoryId, updateId);
    }
}
