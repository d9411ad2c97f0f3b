/*
 * Persists one column's view settings, with its filter values kept in a separate
 * COLUMN_FILTER_VALUES table joined by COLUMN_CONFIGURATION_ID. The full constructor passes its
 * list through setFilterValues, so the stored list is a fresh copy and is not null after
 * construction or a set. The two matcher fields are set only through their setters and stay null
 * otherwise.
 */
package com.branovia.model;

import com.branovia.model.shared.MatcherType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * One column of a user's table configuration: shown or not (state), its position and width, and
 * the filter set on it.
 */
@Entity
@Table(name = "COLUMN_CONFIGURATION")
@SequenceGenerator(name = "COLUMN_CONFIGURATION_SEQ", allocationSize = 500)
public class ColumnConfiguration extends BaseEntity {

    private static final long serialVersionUID = -8337427383766395870L;

    @Id
    @GeneratedValue(generator = "COLUMN_CONFIGURATION_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name = "KEY")
    private String key;

    /**
     * getState and isEnabled both return this same field, so callers and frameworks can read it
     * under either name.
     */
    @Column(name = "STATE")
    private boolean state;

    /**
     * Position and width are plain ints that default to 0 when unset; nothing here checks their
     * range.
     */
    @Column(name = "POSITION")
    private int position;

    @Column(name = "WIDTH")
    private int width;

    @Column(name = "FILTER_STRING")
    private String filterString;

    /**
     * The values are loaded eagerly with the column, so they can be read after the session closes.
     * Each value is one row of COLUMN_FILTER_VALUES.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "COLUMN_FILTER_VALUES", joinColumns = @JoinColumn(name = "COLUMN_CONFIGURATION_ID"))
    @Column(name = "FILTER_VALUE")
    private List<String> filterValues = new ArrayList<>();

    /**
     * Both matchers are stored by enum constant name.
     */
    @Column(name = "SINGLE_VALUE_MATCHER")
    @Enumerated(EnumType.STRING)
    private MatcherType singleValueMatcher;

    @Column(name = "MULTI_VALUE_MATCHER")
    @Enumerated(EnumType.STRING)
    private MatcherType multiValueMatcher;

    /**
     * JPA needs this no-argument constructor to create instances for loaded rows.
     */
    public ColumnConfiguration() {
    }

    public ColumnConfiguration(String key, boolean state, int position, int width, String filterString,
                               List<String> filterValues) {
        this.key = key;
        this.state = state;
        this.position = position;
        this.width = width;
        this.filterString = filterString;
        // The caller's list is copied. For example, Arrays.asList("a","b") becomes a growable
        // ArrayList ["a","b"] that later changes to the argument do not affect. A null argument
        // becomes an empty list.
        setFilterValues(filterValues);
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    /**
     * A column is shown when its state is set.
     */
    public boolean isEnabled() {
        return state;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    /**
     * Returns the live list, so adding to or removing from it changes what is saved.
     */
    public List<String> getFilterValues() {
        return filterValues;
    }

    public void setFilterValues(List<String> filterValues) {
        this.filterValues = filterValues == null ? new ArrayList<>() : new ArrayList<>(filterValues);
    }

    public MatcherType getSingleValueMatcher() {
        return singleValueMatcher;
    }

    public void setSingleValueMatcher(MatcherType singleValueMatcher) {
        this.singleValueMatcher = singleValueMatcher;
    }

    public MatcherType getMultiValueMatcher() {
        return multiValueMatcher;
    }

    public void setMultiValueMatcher(MatcherType multiValueMatcher) {
        this.multiValueMatcher = multiValueMatcher;
    }
}
