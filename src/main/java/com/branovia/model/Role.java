/*
 * Persists a role's unique, non-null name and its list of Permission values. The permissions are
 * kept in ROLE_PERMISSION by enum name and loaded eagerly with the role. Permissions go in only
 * through setPermissions, which refills the existing list, and come out only as copies.
 */
package com.branovia.model;

import com.branovia.model.shared.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A named set of permissions, given to users (APPUSER_ROLE) and LDAP groups (LDAPGROUP_ROLE).
 */
@Entity
@Table(name = "ROLE")
@SequenceGenerator(name = "ROLE_SEQ", allocationSize = 500)
public class Role extends BaseEntity {

    private static final long serialVersionUID = 4006526839781924151L;

    @Id
    @GeneratedValue(generator = "ROLE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    /**
     * Inserting or updating a role with a duplicate or missing name fails at the database.
     */
    @Column(name = "NAME", unique = true, nullable = false)
    private String name;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "ROLE_PERMISSION", joinColumns = @JoinColumn(name = "ROLE_ID"))
    @Column(name = "PERMISSION")
    @Enumerated(EnumType.STRING)
    private List<Permission> permissions = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A copy, so a caller can keep the previous permissions while setting new ones.
     */
    public List<Permission> getPermissions() {
        return new ArrayList<>(permissions);
    }

    public void setPermissions(Collection<Permission> permissions) {
        // Clearing and refilling keeps the same list object that the persistence provider tracks.
        // Because getPermissions hands out a copy, setPermissions(role.getPermissions()) still
        // works after the clear. A null argument leaves the role with no permissions, and
        // duplicates in the argument are kept.
        this.permissions.clear();
        if (permissions != null) {
            this.permissions.addAll(permissions);
        }
    }

    @Override
    public String toString() {
        return "Role[id=" + id + ", name=" + name + "]";
    }
}
