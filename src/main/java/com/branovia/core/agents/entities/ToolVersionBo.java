/*
 * Wraps a ToolVersion with a flag that says whether it is inherited, and derives properties from
 * the version's vais by reading their capability strings and OS families. Name, version and
 * display name come from the wrapped version. Equality follows the wrapped version alone, so the
 * inherited flag does not affect it.
 */
package com.branovia.core.agents.entities;

import com.branovia.os.OsFamily;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ToolVersionBo {

    private boolean inherited;

    private ToolVersion toolVersion;

    /**
     * Accepts a null toolVersion, but then every derived getter throws NullPointerException.
     */
    public ToolVersionBo(ToolVersion toolVersion, boolean inherited) {
        setToolVersion(toolVersion);
        setInherited(inherited);
    }

    public boolean isInherited() {
        return inherited;
    }

    public ToolVersionBo setInherited(boolean inherited) {
        this.inherited = inherited;
        return this;
    }

    public ToolVersion getToolVersion() {
        return toolVersion;
    }

    public ToolVersionBo setToolVersion(ToolVersion toolVersion) {
        this.toolVersion = toolVersion;
        return this;
    }

    public boolean isStoppable() {
        // Stoppable unless a vai lists the UNSTOPPABLE capability, so a version with no vais
        // counts as stoppable.
        final long numberOfUnstoppable = getToolVersion().getVais().stream()
                .filter(v -> v.getCapabilities().contains("UNSTOPPABLE")).count();
        return numberOfUnstoppable == 0;
    }

    public boolean isAgentLess() {
        // Agentless when at least one vai lists AGENTLESS, so a version with no vais is not
        // agentless.
        final long numberOfAgentLess = getToolVersion().getVais().stream()
                .filter(v -> v.getCapabilities().contains("AGENTLESS")).count();
        return numberOfAgentLess > 0;
    }

    public Collection<String> getSupportedOSFamilies() {
        // The set collapses vais that share a family into one name, and a vai with a null family
        // throws NullPointerException.
        Set<String> supportedOses = new HashSet<>();
        for (Vai vai : getToolVersion().getVais()) {
            final OsFamily osFamily = vai.getOsFamily();
            supportedOses.add(osFamily.camelCaseName());
        }
        return supportedOses;
    }

    public String getName() {
        return getToolVersion().getName();
    }

    public String getVersion() {
        return getToolVersion().getVersion();
    }

    public String getDisplayName() {
        return getToolVersion().getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ToolVersionBo toolVersionBo = (ToolVersionBo) o;

        return (toolVersion != null) ? toolVersion.equals(toolVersionBo.getToolVersion()) : null == toolVersionBo.getToolVersion();
    }

    @Override
    public int hashCode() {
        return toolVersion != null ? toolVersion.hashCode() : 0;
    }


}
