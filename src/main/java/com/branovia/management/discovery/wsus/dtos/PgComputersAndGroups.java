/*
 * Bundles the Computers, Groups and Replicas lists bound from capitalized JSON keys, and defines
 * the TargetingMode enum that ComputersItem uses. Setters return this for chaining.
 */
package com.branovia.management.discovery.wsus.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PgComputersAndGroups {

    /**
     * The constant names are the strings Jackson accepts by default, so renaming Client or Server
     * changes which JSON values bind.
     */
    public enum TargetingMode {
        Client,
        Server
    }

    @JsonProperty("Computers")
    private List<ComputersItem> computers;
    @JsonProperty("Groups")
    private List<Group> groups;

    @JsonProperty("Replicas")
    private List<Replica> replicas;

    public List<ComputersItem> getComputers() {
        return computers;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<Replica> getReplicas() {
        return replicas;
    }

    public PgComputersAndGroups setComputers(List<ComputersItem> computers) {
        this.computers = computers;
        return this;
    }

    public PgComputersAndGroups setGroups(List<Group> groups) {
        this.groups = groups;
        return this;
    }

    public PgComputersAndGroups setReplicas(List<Replica> replicas) {
        this.replicas = replicas;
        return this;
    }

}
