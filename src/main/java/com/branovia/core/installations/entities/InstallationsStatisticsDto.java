/*
 * Wraps the list of per-tool installation statistics as a mutable bean whose setter returns this
 * for chaining, with a toString that prints the list.
 */
package com.branovia.core.installations.entities;

import java.util.List;

public class InstallationsStatisticsDto {
    
    private List<InstalledToolStatisticsDto> tools;

    public List<InstalledToolStatisticsDto> getTools() {
        return tools;
    }

    public InstallationsStatisticsDto setTools(List<InstalledToolStatisticsDto> tools) {
        this.tools = tools;
        return this;
    }
    
    @Override
    public String toString() {
        return "InstallationsStatisticsDto{" +
                "tools=" + tools +
                '}';
    }
}
