/*
 * Holds the figures for one tool: the tool itself, how many installations it has in total and how
 * many of them are running; setters return this for chaining.
 */
package com.branovia.core.installations.entities;

public class InstalledToolStatisticsDto {
    
    private ToolDto tool;
    
    /**
     * Boxed Long, so total and running stay null until set rather than defaulting to zero.
     */
    private Long total;

    private Long running;

    public ToolDto getTool() {
        return tool;
    }

    public InstalledToolStatisticsDto setTool(ToolDto tool) {
        this.tool = tool;
        return this;
    }

    public Long getTotal() {
        return total;
    }

    public InstalledToolStatisticsDto setTotal(Long total) {
        this.total = total;
        return this;
    }

    public Long getRunning() {
        return running;
    }

    public InstalledToolStatisticsDto setRunning(Long running) {
        this.running = running;
        return this;
    }
    
    @Override
    public String toString() {
        return "DeployableToolStatisticsDto{" +
                "tool=" + tool +
                ", total=" + total +
                ", running=" + running +
                '}';
    }
}
