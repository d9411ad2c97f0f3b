/*
 * Describes a computer for patch governance: its identity and network details, its
 * ComputerManagement value, its tag names, the groups it belongs to and one overall group status.
 * Every setter except setGroups returns the instance for chaining.
 */
package com.branovia.patchgovernance.dtos;

import com.branovia.model.GroupStatus;
import com.branovia.utils.ComputerManagement;

import java.util.LinkedList;
import java.util.List;

public class PgComputerDto {
    private Long id;
    private String name;
    private String os;
    private String ip;
    private String hostname;
    private ComputerManagement managedBy;
    /**
     * Stays null until set; PgComputerReportDto joins it with commas.
     */
    private List<String> tagNames;

    /**
     * One group membership of the computer. Each group carries its own status, separate from the
     * computer-level groupStatus, and its setters also return the instance for chaining.
     */
    public static class GroupDto {
        Long id;
        Boolean managed;
        String name;
        String origin;
        GroupStatus status;

        public Long getId() {
            return id;
        }

        public GroupDto setId(Long id) {
            this.id = id;
            return this;
        }

        public Boolean getManaged() {
            return managed;
        }

        public GroupDto setManaged(Boolean managed) {
            this.managed = managed;
            return this;
        }

        public String getName() {
            return name;
        }

        public GroupDto setName(String name) {
            this.name = name;
            return this;
        }

        public String getOrigin() {
            return origin;
        }

        public GroupDto setOrigin(String origin) {
            this.origin = origin;
            return this;
        }

        public GroupStatus getStatus() {
            return status;
        }

        public GroupDto setStatus(GroupStatus status) {
            this.status = status;
            return this;
        }
    }

    /**
     * Starts as an empty list, so getGroups never returns null unless setGroups is given null;
     * PgComputerReportDto streams over it without a null check.
     */
    private List<GroupDto> groups = new LinkedList<>();

    public Long getId() {
        return id;
    }

    public PgComputerDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public PgComputerDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getOs() {
        return os;
    }

    public PgComputerDto setOs(String os) {
        this.os = os;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public PgComputerDto setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public PgComputerDto setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public ComputerManagement getManagedBy() {
        return managedBy;
    }

    public PgComputerDto setManagedBy(ComputerManagement managedBy) {
        this.managedBy = managedBy;
        return this;
    }

    public PgComputerDto setTagNames(List<String> tagNames) {
        this.tagNames = tagNames;
        return this;
    }

    public List<String> getTagNames() {
        return tagNames;
    }

    public List<GroupDto> getGroups() {
        return groups;
    }

    /**
     * Unlike the other setters this returns void, so it cannot end a chained call; the list is
     * stored as passed, not copied.
     */
    public void setGroups(List<GroupDto> groups) {
        this.groups = groups;
    }

    /**
     * Single status for the computer as a whole, kept apart from the per-group statuses;
     * PgComputerReportDto turns it into the report's Status column, using "" when null.
     */
    private GroupStatus groupStatus;

    public GroupStatus getGroupStatus() {
        return groupStatus;
    }

    public PgComputerDto setGroupStatus(GroupStatus groupStatus) {
        this.groupStatus = groupStatus;
        return this;
    }
}
