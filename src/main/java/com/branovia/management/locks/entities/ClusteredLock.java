package com.branovia.management.locks.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One named lock: a row whose write lock a transaction takes to run alone across the servers
 * sharing the database.
 */
@Entity
@Table(name = "CLUSTERED_LOCK")
public class ClusteredLock {

    @Id
    @Column(name = "NAME", nullable = false)
    private String name;

    protected ClusteredLock() {
    }

    public ClusteredLock(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
