/*
 * Describes one package reported by an endpoint, read from the capitalized JSON keys Name,
 * Version, Arch, Installed and BuildTime. The installed and build-time values are kept as strings,
 * and their getters convert them on every call, to a boolean and to a Date. The setters return
 * this for chaining, and there is no setter for installed.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

public class EndpointPackageDto {
    /**
     * FastDateFormat is thread-safe, so a single static instance serves every call. The instance
     * uses the JVM default time zone, so the same string can give different Date values on
     * machines with different defaults.
     */
    private static final FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    @JsonProperty("Name")
    private String name;

    @JsonProperty("Version")
    private String version;

    @JsonProperty("Arch")
    private String architecture;

    @JsonProperty("Installed")
    private String installed;

    @JsonProperty("BuildTime")
    private String buildTime;

    public String getName() {
        return name;
    }

    public EndpointPackageDto setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public EndpointPackageDto setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getArchitecture() {
        return architecture;
    }

    public EndpointPackageDto setArchitecture(String architecture) {
        this.architecture = architecture;
        return this;
    }

    public boolean getInstalled() {
        // parseBoolean is true only for "true" in any letter case, so null, "yes" or "1" all read
        // as false.
        return Boolean.parseBoolean(installed);
    }

    public EndpointPackageDto setBuildTime(String buildTime) {
        this.buildTime = buildTime;
        return this;
    }

    public Date getBuildTime() {
        // Stays null both when no build time was given and when the string does not match the
        // pattern. The ParseException is swallowed, so callers see only null.
        Date d = null;
        if (buildTime != null) {
            try {
                d = df.parse(buildTime);
            } catch (ParseException e) {
                // an unparseable build time yields null
            }
        }
        return d;
    }
}
