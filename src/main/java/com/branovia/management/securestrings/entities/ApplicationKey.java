package com.branovia.management.securestrings.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The installation's secret keys (base64 AES keys): the regular key, which may be replaced, and the
 * constant key, which never changes. One row only.
 */
@Entity
@Table(name = "application_key")
public class ApplicationKey {

    public static final long ID = 1L;

    @Id
    private Long id = ID;

    @Column(name = "secret_key", nullable = false)
    private String key;

    @Column(name = "constant_key", nullable = false)
    private String constantKey;

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getConstantKey() {
        return constantKey;
    }

    public void setConstantKey(String constantKey) {
        this.constantKey = constantKey;
    }
}
