/*
 * Mutable pair of an operating system string and an architecture string, with chaining setters,
 * that can serve as a set or map key because it compares by value.
 */
package com.branovia.core.agents.dtos;

import java.util.Objects;

public class OsAndArchitecture {

    private String os;
    private String architecture;

    public String getOs() {
        return os;
    }

    public OsAndArchitecture setOs(String os) {
        this.os = os;
        return this;
    }

    public String getArchitecture() {
        return architecture;
    }

    public OsAndArchitecture setArchitecture(String architecture) {
        this.architecture = architecture;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OsAndArchitecture) {
            OsAndArchitecture osAndArchitecture = (OsAndArchitecture) obj;
            // Compares both fields null-safely, so two instances with null fields are equal, and a
            // subclass instance with the same values also matches.
            return Objects.equals(os, osAndArchitecture.getOs()) && Objects.equals(architecture, osAndArchitecture.getArchitecture());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Concatenating the fields keeps the hash consistent with equals, and a null field adds
        // the text "null" before hashing.
        return (os + architecture).hashCode();
    }

    @Override
    public String toString() {
        return "[" + os + " : " + architecture + "]";
    }
}
