/*
 * Pairs a computer name with its list of IP addresses; two values are equal when both the name and
 * the list are equal.
 */
package com.branovia.management.externaltickets.services;

import java.util.List;
import java.util.Objects;

/**
 * A computer name with its IP addresses, as looked up in the ITSM configuration items.
 */
public class NameIp {

    private final String name;
    private final List<String> ips;

    public NameIp(String name, List<String> ips) {
        this.name = name;
        this.ips = ips;
    }

    public String getName() {
        return name;
    }

    public List<String> getIps() {
        return ips;
    }

    /**
     * getClass() must match exactly, so a NameIp never equals a NameIpSysId with the same name and
     * IPs. The lists are compared in order, so the same IPs in another order do not match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NameIp other = (NameIp) o;
        return Objects.equals(name, other.name) && Objects.equals(ips, other.ips);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, ips);
    }
}
