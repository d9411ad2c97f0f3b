/*
 * Per-user settings for one client table: a page size and a set of column configurations that are
 * saved and deleted with it. Identity for equals and hashCode is the pair of client table and
 * user. One user's settings for a given table therefore compare equal whatever their id or
 * content.
 */
package com.branovia.model;

import com.branovia.model.shared.ClientTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * Ids come from the sequence in blocks of 500.
 */
@Entity
@Table(name = "TABLE_CONFIGURATION")
@SequenceGenerator(name = "TABLE_CONFIGURATION_SEQ", allocationSize = 500)
public class TableConfiguration extends BaseEntity {

    private static final long serialVersionUID = 8599960459797081729L;

    @Id
    @GeneratedValue(generator = "TABLE_CONFIGURATION_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "USER_ID")
    private AppUser user;

    @Column(name = "CLIENT_TABLE")
    @Enumerated(EnumType.STRING)
    private ClientTable clientTable;

    /**
     * Primitive, so it reads 0 until setPageSize is called.
     */
    @Column(name = "PAGE_SIZE")
    private int pageSize;

    /**
     * With cascade all and orphan removal, column configurations are persisted with this row, and
     * one taken out of the set is deleted.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "TABLE_CONFIGURATION_ID")
    private Set<ColumnConfiguration> columnConfigurations = new HashSet<>();

    /**
     * No-argument constructor that JPA uses to build instances when loading; it leaves user and
     * client table null.
     */
    TableConfiguration() {
        ;
    }

    public TableConfiguration(AppUser user, ClientTable clientTable) {
        this.user = user;
        this.clientTable = clientTable;
    }

    public Long getId() {
        return id;
    }

    public AppUser getAppUser() {
        return user;
    }

    public ClientTable getClientTable() {
        return clientTable;
    }

    public int getPageSize() {
        return pageSize;
    }

    public TableConfiguration setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * Returns the live set, so changes made through it are persisted just like those made by the
     * setters.
     */
    public Set<ColumnConfiguration> getColumnConfigurations() {
        return columnConfigurations;
    }

    /**
     * Clears and refills the same set instead of assigning a new one. The mapped collection stays
     * in place, and dropped entries are removed as orphans.
     */
    public TableConfiguration setColumnConfigurations(ColumnConfiguration... columnConfigurations) {
        this.columnConfigurations.clear();
        this.columnConfigurations.addAll(Arrays.asList(columnConfigurations));
        return this;
    }

    /**
     * Adds to the current entries; the set drops items equal to ones already present.
     */
    public TableConfiguration addColumnConfigurations(ColumnConfiguration... columnConfigurations) {
        this.columnConfigurations.addAll(Arrays.asList(columnConfigurations));
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj instanceof TableConfiguration) == false)
            return false;
        TableConfiguration that = (TableConfiguration) obj;

        // Compares the same two fields that hashCode hashes, so the two stay consistent.
        return new EqualsBuilder().append(this.clientTable, that.clientTable).append(this.user, that.user).isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientTable, user);
    }
}
