/*
 * Groups counts keyed by state text under one tool name, with chained setters.
 */
package com.branovia.tools.overview.dtos;

import java.util.HashMap;
import java.util.Map;

public class ToolStateCount {

    private String toolName;
    private Map<String, Long> toolState = new HashMap<>();

    public Map<String, Long> getToolState() {
        return toolState;
    }

    /**
     * Uses put, so a repeated key replaces the earlier count instead of adding to it:
     * addCount("OK", 3) then addCount("OK", 2) leaves 2.
     */
    public ToolStateCount addCount(String key, long value) {
        this.toolState.put(key, value);
        return this;
    }

    public ToolStateCount setToolState(Map<String, Long> toolState) {
        this.toolState = toolState;
        return this;
    }

    public String getToolName() {
        return toolName;
    }

    public ToolStateCount setToolName(String toolName) {
        this.toolName = toolName;
        return this;
    }
}
