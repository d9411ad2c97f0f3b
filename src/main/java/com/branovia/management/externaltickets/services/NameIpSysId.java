package com.branovia.management.externaltickets.services;

import java.util.List;
import java.util.Objects;

/**
 * A configuration item of the ITSM: its name and IP addresses with the ITSM's own id (sys_id).
 */
public class NameIpSysId extends NameIp {

    private final String id;

    public NameIpSysId(String name, List<String> ips, String id) {
        super(name, ips);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(id, ((NameIpSysId) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), id);
    }
}
