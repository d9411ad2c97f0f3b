/*
 * In-memory grouping, not an entity, of a tool name and version with the Vai entities built for it
 * and an icon. Equality and hashing use only name and version, so vais and icon make no difference
 * when these objects are set or map keys.
 */
package com.branovia.core.agents.entities;

import com.google.common.collect.Lists;
import com.branovia.model.BinaryContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

public class ToolVersion {

    private String name;
    private String version;
    private List<Vai> vais = new ArrayList<>();
    private BinaryContent icon;

    public String getName() {
        return name;
    }

    public ToolVersion setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public ToolVersion setVersion(String version) {
        this.version = version;
        return this;
    }

    public List<Vai> getVais() {
        // Returns a copy, so the list can only change through addVais.
        return Lists.newArrayList(vais);
    }

    public ToolVersion addVais(Vai... vais) {
        // Null or empty varargs leave the list unchanged.
        if (ArrayUtils.isNotEmpty(vais)) {
            this.vais.addAll(Arrays.asList(vais));
        }
        return this;
    }

    public BinaryContent getIcon() {
        return icon;
    }

    public ToolVersion setIcon(BinaryContent icon) {
        this.icon = icon;
        return this;
    }

    public String getDisplayName() {
        // Uses the first vai's display name when any vai exists. Otherwise it joins name and
        // version with a space, so name "agent" and version "1.2" give "agent 1.2".
        if (!vais.isEmpty()){
            return vais.get(0).getToolDisplayName();
        }
        return getName() + " " + getVersion();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ToolVersion that = (ToolVersion) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }
}
