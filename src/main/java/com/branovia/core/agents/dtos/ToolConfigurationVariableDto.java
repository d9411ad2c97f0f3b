/*
 * Describes one configurable tool variable: its identifier, title, help text, default value,
 * whether it is required, its variable type and the operating system families it applies to. Each
 * setter returns the instance for chaining. OS families are added one at a time through
 * addOsFamily into a hash set, so adding a family twice keeps one copy. Identity rests on the id
 * alone.
 */
package com.branovia.core.agents.dtos;

import com.branovia.os.OsFamily;
import com.branovia.packaging.VariableType;

import java.util.HashSet;
import java.util.Set;

public class ToolConfigurationVariableDto {

    private String id;
    private String title;
    private String help;
    /**
     * Declared as Object, so the default can be of any type, and toString prints it through its
     * own toString.
     */
    private Object defaultValue;
    /**
     * Boxed, so it stays null when unset, which is distinct from false.
     */
    private Boolean required;
    private VariableType type;
    private Set<OsFamily> osFamilies = new HashSet<>();

    public String getId() {
        return id;
    }

    public ToolConfigurationVariableDto setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ToolConfigurationVariableDto setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getHelp() {
        return help;
    }

    public ToolConfigurationVariableDto setHelp(String help) {
        this.help = help;
        return this;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public ToolConfigurationVariableDto setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public Boolean getRequired() {
        return required;
    }

    public ToolConfigurationVariableDto setRequired(Boolean required) {
        this.required = required;
        return this;
    }

    public VariableType getType() {
        return type;
    }

    public ToolConfigurationVariableDto setType(VariableType type) {
        this.type = type;
        return this;
    }

    /**
     * Returns the live set, so changes a caller makes here also change this object.
     */
    public Set<OsFamily> getOsFamilies() {
        return osFamilies;
    }

    public ToolConfigurationVariableDto addOsFamily(OsFamily osFamily) {
        osFamilies.add(osFamily);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ToolConfigurationVariableDto that = (ToolConfigurationVariableDto) o;

        // Only the id counts, so two variables with the same id but different titles or types are
        // equal, and two with null ids are equal as well.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to zero, which matches the null-id case in equals.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ToolConfigurationVariableDto{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", help='" + help + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", required=" + required +
                ", type=" + type +
                ", osFamilies=" + osFamilies +
                '}';
    }
}
