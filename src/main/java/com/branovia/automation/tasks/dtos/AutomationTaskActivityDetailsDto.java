/*
 * Carries the content of one activity's details with a flag saying whether that content is the
 * full output; both setters return this for chaining.
 */
package com.branovia.automation.tasks.dtos;

import com.branovia.vmanage.server.rest.Entity;

public class AutomationTaskActivityDetailsDto  extends Entity {
    String content;
    boolean fullOutput;

    public String getContent() {
        return content;
    }

    public AutomationTaskActivityDetailsDto setContent(String content) {
        this.content = content;
        return this;
    }

    public AutomationTaskActivityDetailsDto setFullOutput(boolean fullOutput) {
        this.fullOutput = fullOutput;
        return this;
    }

    public boolean isFullOutput() {
        return fullOutput;
    }
}
