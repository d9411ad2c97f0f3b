/*
 * Jackson binds this page block and ignores unknown keys; the fields are primitives, so a missing
 * key reads as 0 and NON_NULL never drops them when writing.
 */
package com.branovia.management.nexpose.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The "page" part of a paged Nexpose API response: which page this is and how many there are.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NexposePage {
    private int number;
    private int size;
    private int totalPages;
    /**
     * totalResources is a long, so the item count may exceed the int range that the page counts
     * use.
     */
    private long totalResources;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public long getTotalResources() {
        return totalResources;
    }

    public void setTotalResources(long totalResources) {
        this.totalResources = totalResources;
    }
}
