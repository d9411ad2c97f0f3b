/*
 * Identifies a user in a snapshot by numeric id and user name only. The id is boxed, so it stays
 * null until setId is called.
 */
package com.branovia.management.compliance.exceptions.dtos.snapshots;

public class UserSnapshotDto {
    private Long id;
    private String userName;

    public Long getId() {
        return id;
    }

    public UserSnapshotDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public UserSnapshotDto setUserName(String userName) {
        this.userName = userName;
        return this;
    }
}
