/*
 * Extends PageResult with server-page extras: installed agents, native agents, OS types, machine
 * types and tag counts. Each added field starts null and is replaced wholesale by its setter,
 * unlike the inherited facet lists.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.MachineType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ServerPageResult<T extends CBaseEntity> extends PageResult<T> {

    /**
     * Five fixed OS families; their declaration order sets each constant's ordinal and natural
     * sort order.
     */
    public enum OsType { WINDOWS, LINUX, SOLARIS, AIX, MAC }

    private Collection<CVAgent> installedAgents;

    private List<OsType> osTypes;

    private List<MachineType> machineTypes;

    /**
     * Maps a tag key to a Long count; the keys and counts are whatever the setter is given.
     */
    private Map<String,Long> tagsFacets;

    private Collection<CNativeAgent> nativeAgents;

    public Collection<CVAgent> getInstalledAgents() {
        return installedAgents;
    }

    public void setInstalledAgents( Collection<CVAgent> installedAgents ) {
        this.installedAgents = installedAgents;
    }

    public List<OsType> getOsTypes() {
        return osTypes;
    }

    public void setOsTypes(List<OsType> osTypes) {
        this.osTypes = osTypes;
    }

    public List<MachineType> getMachineTypes() {
        return machineTypes;
    }

    public void setMachineTypes( List<MachineType> machineTypes ) {
        this.machineTypes = machineTypes;
    }

    public void setTagsFacets(Map<String, Long> tagsFacets) {
        this.tagsFacets = tagsFacets;
    }

    public Map<String,Long> getTagsFacets() {
        return tagsFacets;
    }

    public void setNativeAgents( Collection<CNativeAgent> nativeAgents ) {
        this.nativeAgents = nativeAgents;
    }

    public Collection<CNativeAgent> getNativeAgents() {
        return nativeAgents;
    }
}
