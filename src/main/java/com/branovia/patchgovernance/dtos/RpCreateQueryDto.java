/*
 * Holds a name, a description and two query strings, one for updates and one for computers. Each
 * setter returns the same instance, so calls can be chained. Fields left unset stay null.
 */
package com.branovia.patchgovernance.dtos;

public class RpCreateQueryDto {
    private String rpName;
    private String description;
    private String updatesQry;
    private String computersQry;

    public String getRpName() {
        return rpName;
    }

    public RpCreateQueryDto setRpName(String rpName) {
        this.rpName = rpName;

        return this;
    }

    public String getUpdatesQry() {
        return updatesQry;
    }

    public RpCreateQueryDto setUpdatesQry(String updatesQry) {
        this.updatesQry = updatesQry;

        return this;
    }

    public String getComputersQry() {
        return computersQry;
    }

    public RpCreateQueryDto setComputersQry(String computersQry) {
        this.computersQry = computersQry;

        return this;
    }

    public String getDescription() {
        return description;
    }

    public RpCreateQueryDto setDescription(final String description) {
        this.description = description;

        return this;
    }
}
