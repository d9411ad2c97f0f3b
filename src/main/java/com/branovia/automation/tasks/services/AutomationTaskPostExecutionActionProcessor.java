/*
 * Turns a task's reported exit code into a reboot-suspension event. It finds the task's exit code
 * entry whose script code equals the reported code, maps that entry's action to an
 * EndpointRebootEvent of type ADD or DELETE for the endpoint, and publishes it through the Spring
 * event publisher.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskExitCode;
import com.branovia.automation.tasks.entities.TaskPostExecutionAction;
import com.branovia.event.EndpointRebootEvent;
import com.branovia.event.EventType;
import com.branovia.model.EndpointServer;

import java.util.Objects;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class AutomationTaskPostExecutionActionProcessor {

    private final ApplicationEventPublisher eventPublisher;

    public void processAutomationTaskPostExecutionAction(AutomationTask task, EndpointServer server, Long exitCode) {
        // Codes are compared as Long values, so reported 1 matches an entry with script code 1,
        // and a null exitCode matches none. If several entries share a code, findAny may return
        // any one of them.
        AutomationTaskExitCode taskExitCodeToApply = task.getExitCodes().stream()
                .filter(taskExitCode -> Objects.equals(exitCode, Long.valueOf(taskExitCode.getScriptExitCode().getCode().longValue())))
                .findAny().orElse(null);
        if (taskExitCodeToApply != null && taskExitCodeToApply.getAction() != null) {
            ApplicationEvent event = getApplicationEvent(taskExitCodeToApply.getAction(), task, server);
            if (event != null) {
                eventPublisher.publishEvent(event);
            }
        }
    }

    private ApplicationEvent getApplicationEvent(TaskPostExecutionAction action, AutomationTask task, EndpointServer server) {
        ApplicationEvent event = null;
        // Any action other than these two cases leaves the event null, so nothing is published.
        switch (action) {
            case SET_REBOOT_SUSPENSION:
                event = new EndpointRebootEvent(this)
                        .setTaskType(task.getType()).setObject(server).setType(EventType.ADD);
                break;

            case REMOVE_REBOOT_SUSPENSION:
                event = new EndpointRebootEvent(this)
                        .setTaskType(task.getType()).setObject(server).setType(EventType.DELETE);
                break;
        }

        return event;
    }
}
