/*
 * Carries the filter criteria for a task listing request as a mutable bean whose setters return
 * the same instance, so calls can be chained. Two Boolean flags are read through null-safe getters
 * that turn an unset value into false, while every other getter returns exactly what was stored,
 * including null.
 */
package com.branovia.automation.tasks.dtos;

import java.util.List;

public class AutomationTaskRequestDto {

    private Boolean light;
    private Long scriptId;
    private String user;
    private String category;
    private String os;
    /**
     * The task ids are held as one string, not a list; nothing in this class splits or parses it.
     */
    private String taskIds;
    private Boolean showDisabled;
    /**
     * oss holds a list while os holds a single string; the two are stored independently, and
     * setting one leaves the other unchanged.
     */
    private List<String> oss;

    /**
     * Returns FALSE when light was never set or was set to null, so callers can unbox the result
     * without a null check.
     */
    public Boolean getLight() {
        return light == null ? Boolean.FALSE : light;
    }

    public AutomationTaskRequestDto setLight(Boolean light) {
        this.light = light;
        return this;
    }

    public Long getScriptId() {
        return scriptId;
    }

    public AutomationTaskRequestDto setScriptId(Long scriptId) {
        this.scriptId = scriptId;
        return this;
    }

    public String getUser() {
        return user;
    }

    public AutomationTaskRequestDto setUser(String user) {
        this.user = user;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public AutomationTaskRequestDto setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getOs() {
        return os;
    }

    public AutomationTaskRequestDto setOs(String os) {
        this.os = os;
        return this;
    }

    public String getTaskIds() {
        return taskIds;
    }

    public AutomationTaskRequestDto setTaskIds(String taskIds) {
        this.taskIds = taskIds;
        return this;
    }

    /**
     * Uses the same null-to-FALSE default as getLight; the stored field itself stays null.
     */
    public Boolean getShowDisabled() {
        return showDisabled == null ? Boolean.FALSE : showDisabled;
    }

    public AutomationTaskRequestDto setShowDisabled(Boolean showDisabled) {
        this.showDisabled = showDisabled;
        return this;
    }

    public List<String> getOss() {
        return oss;
    }

    public AutomationTaskRequestDto setOss(List<String> oss) {
        this.oss = oss;
        return this;
    }
}
