/*
 * Embeddable value describing how a plugin is run: command line, execution type, tool, supported
 * version and an optional category, all set once through the constructor with no setters
 * afterwards. Equality and hashing cover every field but category.
 */
package com.branovia.core.backends.entities;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class BackendPluginDescriptor {

    @Column(name = "CMD_LINE", nullable = false, length = 255)
    private String cmdLine;

    /**
     * Stored by constant name rather than ordinal, so reordering DiscoveryType constants leaves
     * saved rows valid, while renaming one does not.
     */
    @Column(name = "SCRIPT_TYPE", nullable = false, length = 32)
    @Enumerated(EnumType.STRING)
    private DiscoveryType executionType;

    @Column(name = "TOOL_NAME", nullable = false, length = 255)
    private String tool;

    @Column(name = "SUPPORTED_VERSION", nullable = false, length = 255)
    private String supportedVersion;

    @Column(name = "CATEGORY", length = 255)
    private String category;

    /**
     * Lets the persistence provider create the embeddable reflectively; it leaves every field
     * null.
     */
    private BackendPluginDescriptor() {
    }

    public BackendPluginDescriptor(String cmdLine, DiscoveryType executionType, String tool, String supportedVersion, String category) {
        this.cmdLine = cmdLine;
        this.executionType = executionType;
        this.tool = tool;
        this.supportedVersion = supportedVersion;
        this.category = category;
    }

    public String getCmdLine() {
        return cmdLine;
    }

    public DiscoveryType getExecutionType() {
        return executionType;
    }

    public String getTool() {
        return tool;
    }

    public String getSupportedVersion() {
        return supportedVersion;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BackendPluginDescriptor)) return false;
        BackendPluginDescriptor that = (BackendPluginDescriptor) o;
        // Category is left out, so descriptors differing only in category count as equal;
        // Objects.equals keeps null fields comparable.
        return Objects.equals(cmdLine, that.cmdLine) && Objects.equals(executionType, that.executionType) && Objects.equals(tool, that.tool) && Objects.equals(supportedVersion, that.supportedVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cmdLine, executionType, tool, supportedVersion);
    }

}
