/*
 * Adds a post-execution action and a scriptExitCode to the fields inherited from ExitCodeDto.
 * Jackson skips unknown properties when reading it, and both setters return this for chaining.
 */
package com.branovia.automation.tasks.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branovia.automation.tasks.entities.TaskPostExecutionAction;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AutomationTaskExitCodeDto extends ExitCodeDto {
    private TaskPostExecutionAction postExecutionAction;
    /**
     * Boxed, so it stays null until a caller sets it, which is distinct from an exit code of 0.
     */
    private Long scriptExitCode;

    public TaskPostExecutionAction getPostExecutionAction() {
        return postExecutionAction;
    }

    public AutomationTaskExitCodeDto setPostExecutionAction(TaskPostExecutionAction postExecutionAction) {
        this.postExecutionAction = postExecutionAction;
        return this;
    }

    public Long getScriptExitCode() {
        return scriptExitCode;
    }

    public AutomationTaskExitCodeDto setScriptExitCode(Long scriptExitCode) {
        this.scriptExitCode = scriptExitCode;
        return this;
    }
}
