/*
 * Mutable holder for one scope: a saved filter's id, name and filter text, plus an inherited flag.
 * Each setter returns this, so a scope can be built in one chained expression.
 */
package com.branovia.core.filters.entities;

import java.util.Objects;

public class Scope {
    private String filter;
    private String name;
    /**
     * Not part of equals or hashCode, so two scopes that differ only in this flag are equal and
     * collapse into one entry in a hash set.
     */
    private boolean inherited;
    private long id;

    public String getFilter() {
        return filter;
    }

    public Scope setFilter(String scopeFilter) {
        this.filter = scopeFilter;
        return this;
    }

    public String getName() {
        return name;
    }

    public Scope setName(String name) {
        this.name = name;
        return this;
    }

    public long getId() {
        return id;
    }

    public Scope setId(long id) {
        this.id = id;
        return this;
    }

    public boolean isInherited() {
        return inherited;
    }

    public Scope setInherited(boolean inherited) {
        this.inherited = inherited;
        return this;
    }

    /**
     * Equal only to another Scope with the same id, name and filter; a null name or filter on both
     * sides still matches through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if(o instanceof Scope) {
            Scope that = (Scope) o;
            equals = Objects.equals(this.id, that.id) && Objects.equals(this.name, that.name) &&
                    Objects.equals(this.filter, that.filter);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, filter);
    }

    @Override
    public String toString() {
        return "Scope{" +
                "filter='" + filter + '\'' +
                ", name='" + name + '\'' +
                ", inherited=" + inherited +
                ", id=" + id +
                '}';
    }
}
