package com.branovia.core.installations.entities;

import java.util.Objects;

/**
 * A tool named in the installation statistics; two tools are equal when their names are.
 */
public class Tool {

    private String name;

    public String getName() {
        return name;
    }

    public Tool setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tool)) return false;
        return Objects.equals(name, ((Tool) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "Tool{name='" + name + "'}";
    }
}
