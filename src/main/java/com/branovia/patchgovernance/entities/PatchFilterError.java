/*
 * Persists one validation error for a PatchFilter in PG_PATCH_FILTER_ERROR: the name of the filter
 * part that failed and the error text. PatchFilter's addError and removeError set the
 * back-reference, and the patchFilter field on this side is what writes PATCH_FILTER_ID.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "PG_PATCH_FILTER_ERROR")
@SequenceGenerator(name = "PG_PATCH_FILTER_ERROR_SEQ", allocationSize = 50)
public class PatchFilterError extends BaseEntity {

    @Id
    @GeneratedValue(generator = "PG_PATCH_FILTER_ERROR_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Lazily loaded. Because PatchFilter maps its errors with orphanRemoval, an error dropped from
     * that set is deleted rather than left with a null link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PATCH_FILTER_ID")
    private PatchFilter patchFilter;

    @Column(name = "FILTER_NAME")
    private String filterName;

    @Column(name = "ERROR")
    private String error;

    @Override
    public Long getId() {
        return id;
    }

    public PatchFilterError setId(Long id) {
        this.id = id;
        return this;
    }

    public PatchFilter getPatchFilter() {
        return patchFilter;
    }

    public PatchFilterError setPatchFilter(PatchFilter patchFilter) {
        this.patchFilter = patchFilter;
        return this;
    }

    public String getFilterName() {
        return filterName;
    }

    public PatchFilterError setFilterName(String filterName) {
        this.filterName = filterName;
        return this;
    }

    public String getError() {
        return error;
    }

    public PatchFilterError setError(String error) {
        this.error = error;
        return this;
    }

    /**
     * Prints only the owning filter's name rather than the whole filter, so it does not call back
     * into PatchFilter.toString.
     */
    @Override
    public String toString() {
        return "PatchFilterError{" +
                "id=" + id +
                ", patchFilter=" + (patchFilter==null ? null : patchFilter.getName()) +
                ", filterName='" + filterName + '\'' +
                ", error='" + error + '\'' +
                '}';
    }

    /**
     * Leaves out the id and the filter; PatchFilter.toString uses this form when it lists its
     * errors.
     */
    public String toSimpleString() {
        return "PatchFilterError{" +
                "filterName='" + filterName + '\'' +
                ", error='" + error + '\'' +
                '}';
    }
}
