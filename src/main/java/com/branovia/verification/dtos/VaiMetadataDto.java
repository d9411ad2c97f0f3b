/*
 * Holds descriptive metadata for a payload: identifying names, payload and virtual versions,
 * architecture, OS family, file name, and a flag for whether a tool exists. Most setters return
 * the same instance so several values can be set in one chained expression.
 */
package com.branovia.verification.dtos;

public class VaiMetadataDto {

    private String uniqueName;
    private String payloadName;
    private String payloadVersion;
    private String virtualVersion;
    private String arch;
    private String osFamily;
    private String fileName;
    private boolean toolExists;

    /**
     * Leaves every string field null and toolExists false; callers fill values in through the
     * setters.
     */
    public VaiMetadataDto() {
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public VaiMetadataDto setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
        return this;
    }

    public String getPayloadName() {
        return payloadName;
    }

    public VaiMetadataDto setPayloadName(String payloadName) {
        this.payloadName = payloadName;
        return this;
    }

    public String getPayloadVersion() {
        return payloadVersion;
    }

    public VaiMetadataDto setPayloadVersion(String payloadVersion) {
        this.payloadVersion = payloadVersion;
        return this;
    }

    public String getVirtualVersion() {
        return virtualVersion;
    }

    public VaiMetadataDto setVirtualVersion(String virtualVersion) {
        this.virtualVersion = virtualVersion;
        return this;
    }

    public String getArch() {
        return arch;
    }

    public VaiMetadataDto setArch(String arch) {
        this.arch = arch;
        return this;
    }

    public String getOsFamily() {
        return osFamily;
    }

    public VaiMetadataDto setOsFamily(String osFamily) {
        this.osFamily = osFamily;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns void rather than this, so it cannot be chained after the fluent setters and must be
     * called as its own statement.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Also returns void; toolExists stays false until this is called with true.
     */
    public void setToolExists(boolean toolExists) {
        this.toolExists = toolExists;
    }

    public boolean isToolExists() {
        return toolExists;
    }
}
