/*
 * Transfer object for one packaged tool build: tool name, version, file name, display name,
 * virtual version, architecture, OS family, a collection of OS names and a set of selected OS and
 * architecture pairs. The setters chain. Selected pairs are added one at a time and deduplicated
 * by OsAndArchitecture equality. A derived discriminator, hidden from JSON, groups entries by tool
 * name, version and OS family.
 */
package com.branovia.core.agents.dtos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.branovia.rest.dtos.BaseDto;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class VaiDto extends BaseDto<VaiDto> {

    private String toolName;

    private String toolVersion;

    private String fileName;

    private String toolDisplayName;
    private String virtualVersion;

    private String architecture;

    private String osFamily;

    /**
     * Holds the collection exactly as it was passed in, and is null until setOs is called.
     */
    private Collection<String> os;

    /**
     * Starts empty and grows only through addSelectedOs, so a pair with the same os and
     * architecture is stored once.
     */
    private Set<OsAndArchitecture> osSelected = new HashSet<>();

    public String getToolName() {
        return toolName;
    }

    public VaiDto setToolName(String toolName) {
        this.toolName = toolName;
        return this;
    }

    public String getToolVersion() {
        return toolVersion;
    }

    public VaiDto setToolVersion(String toolVersion) {
        this.toolVersion = toolVersion;
        return this;
    }
    public String getFileName() {
        return fileName;
    }

    public VaiDto setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }


    public String getToolDisplayName() {
        return toolDisplayName;
    }

    public VaiDto setToolDisplayName(String toolDisplayName) {
        this.toolDisplayName = toolDisplayName;
        return this;
    }

    public String getVirtualVersion() {
        return virtualVersion;
    }

    public VaiDto setVirtualVersion(String virtualVersion) {
        this.virtualVersion = virtualVersion;
        return this;
    }

    public String getArchitecture() {
        return architecture;
    }

    public VaiDto setArchitecture(String architecture) {
        this.architecture = architecture;
        return this;
    }

    public String getOsFamily() {
        return osFamily;
    }

    public VaiDto setOsFamily(String osFamily) {
        this.osFamily = osFamily;
        return this;
    }

    public Collection<String> getOs() {
        return os;
    }

    public VaiDto setOs(Collection<String> os) {
        this.os = os;
        return this;
    }

    public VaiDto addSelectedOs(OsAndArchitecture selectedOs) {
        this.osSelected.add(selectedOs);
        return this;
    }

    /**
     * Returns the live set typed as a Collection, so changes a caller makes alter this object.
     */
    public Collection<OsAndArchitecture> getOsSelected() {
        return osSelected;
    }

    @JsonIgnore
    public String getOsOverlapDiscriminator() {
        return getToolName() + getToolVersion() + getOsFamily();
    }
}
