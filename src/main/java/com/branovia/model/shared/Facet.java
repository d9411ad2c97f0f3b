/*
 * Pairs one column value with its row count as a serializable bean. The count is a primitive int,
 * so an unset count reads as 0 and never as null.
 */
package com.branovia.model.shared;

import java.io.Serializable;

/**
 * One value of a column and the number of rows holding it.
 */
public class Facet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private int count;

    public Facet() {
    }

    public Facet(String value, int count) {
        this.value = value;
        this.count = count;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
