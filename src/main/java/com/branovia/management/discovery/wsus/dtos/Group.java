/*
 * Holds one group record from JSON: Id goes into uid, Name into name and SubGroups into a list of
 * strings. Setters return this for chaining, and the list getter hands back the stored list rather
 * than a copy.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Group {
    @JsonProperty("Id")
    private String uid;
    @JsonProperty("Name")
    private String name;
    @JsonProperty("SubGroups")
    private List<String> subGroups;

    public String getName() {
        return name;
    }

    public Group setName(String name) {
        this.name = name;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public Group setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public List<String> getSubGroups() {
        return subGroups;
    }

    public Group setSubGroups(List<String> subGroups) {
        this.subGroups = subGroups;
        return this;
    }
}
