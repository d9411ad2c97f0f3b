/*
 * Mutable description of an operating system by architecture, family and name. Every field starts
 * as UNKNOWN, and each setter returns this so that calls can be chained. Equality and hashing use
 * all three fields.
 */
package com.branovia.model.shared;

import java.io.Serializable;
import java.util.Objects;

public class OsInfo implements Serializable {
    /**
     * With these defaults, a fresh instance equals any other untouched instance; the setters do
     * not reject null.
     */
    private OsArchitecture architecture = OsArchitecture.UNKNOWN;
    private OsFamily family = OsFamily.UNKNOWN;
    private OsName name = OsName.UNKNOWN;

    public OsArchitecture getArchitecture() {
        return architecture;
    }

    public OsInfo setArchitecture(OsArchitecture architecture) {
        this.architecture = architecture;
        return this;
    }

    public OsFamily getFamily() {
        return family;
    }

    public OsInfo setFamily(OsFamily family) {
        this.family = family;
        return this;
    }

    public OsName getName() {
        return name;
    }

    public OsInfo setName(OsName name) {
        this.name = name;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OsInfo)) return false;
        OsInfo osInfo = (OsInfo) o;
        // Enum values compare by identity, so == is enough, and a null field equals only another
        // null field.
        return architecture == osInfo.architecture && family == osInfo.family && name == osInfo.name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(architecture, family, name);
    }

    @Override
    public String toString() {
        return "OsInfo{" +
                "architecture=" + architecture +
                ", family=" + family +
                ", name=" + name +
                '}';
    }
}
