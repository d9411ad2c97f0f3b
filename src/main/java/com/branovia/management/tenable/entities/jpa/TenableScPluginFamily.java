/*
 * Persists a plugin family as an id and name pair, with equality over both fields.
 */
package com.branovia.management.tenable.entities.jpa;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "TENABLE_SC_PLUGIN_FAMILY")
public class TenableScPluginFamily {

    /**
     * The primary key has no generator, so familyId must be assigned before persisting.
     */
    @Id
    @Column(name = "FAMILY_ID")
    private String familyId;

    @Column(name = "FAMILY_NAME")
    private String name;


    public String getFamilyId() {
        return familyId;
    }

    public TenableScPluginFamily setFamilyId(String familyId) {
        this.familyId = familyId;
        return this;
    }

    public String getName() {
        return name;
    }

    public TenableScPluginFamily setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TenableScPluginFamily)) return false;
        TenableScPluginFamily that = (TenableScPluginFamily) o;
        // Both fields must match, so the same familyId with a different name compares unequal.
        return Objects.equals(familyId, that.familyId) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // The hash covers the name too, so renaming a family that is already in a HashSet makes it
        // unfindable there.
        return Objects.hash(familyId, name);
    }

    @Override
    public String toString() {
        return "TenableScPluginFamily{" +
                "familyId='" + familyId + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
