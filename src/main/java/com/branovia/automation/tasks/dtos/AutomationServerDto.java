/*
 * Summarises one server for transfer: its identity, state, operating system name, tags, and counts
 * of running, pending and completed tasks. The setters return this, so the object can be filled in
 * a chain.
 */
package com.branovia.automation.tasks.dtos;

import com.branovia.core.tags.dtos.TagDto;
import com.branovia.vmanage.server.rest.Entity;

import java.util.List;

public class AutomationServerDto extends Entity {
    /**
     * These fields have no access modifier, so any class in this package can read or assign them
     * directly, bypassing the setters.
     */
    Long id;
    String name;
    AutomationServerState state;
    String osName;
    /**
     * Stored as the caller's own list reference and may be null.
     */
    List<TagDto> tags;
    /**
     * The three counts are plain ints, so an unset count reads as 0 rather than null; nothing here
     * checks that they are non-negative or related to one another.
     */
    int numRunningTasks;
    int numPendingTasks;
    int numCompletedTasks;

    public Long getId() {
        return id;
    }

    public AutomationServerDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public AutomationServerDto setName(String name) {
        this.name = name;
        return this;
    }

    public AutomationServerState getState() {
        return state;
    }

    public AutomationServerDto setState(AutomationServerState state) {
        this.state = state;
        return this;
    }

    public String getOsName() {
        return osName;
    }

    public AutomationServerDto setOsName(String osName) {
        this.osName = osName;
        return this;
    }

    public List<TagDto> getTags() {
        return tags;
    }

    public AutomationServerDto setTags(List<TagDto> tags) {
        this.tags = tags;
        return this;
    }

    public int getNumRunningTasks() {
        return numRunningTasks;
    }

    public AutomationServerDto setNumRunningTasks(int numRunningTasks) {
        this.numRunningTasks = numRunningTasks;
        return this;
    }

    public int getNumPendingTasks() {
        return numPendingTasks;
    }

    public AutomationServerDto setNumPendingTasks(int numPendingTasks) {
        this.numPendingTasks = numPendingTasks;
        return this;
    }

    public int getNumCompletedTasks() {
        return numCompletedTasks;
    }

    public AutomationServerDto setNumCompletedTasks(int numCompletedTasks) {
        this.numCompletedTasks = numCompletedTasks;
        return this;
    }
}
