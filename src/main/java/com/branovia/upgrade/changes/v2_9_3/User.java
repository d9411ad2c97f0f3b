package com.branovia.upgrade.changes.v2_9_3;

/**
 * The id and user name of an appuser row, as the users upgrade reads them.
 */
public class User {

    private long id;
    private String userName;

    public long getId() {
        return id;
    }

    public User setId(long id) {
        this.id = id;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public User setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    @Override
    public String toString() {
        return userName + " (id " + id + ")";
    }
}
