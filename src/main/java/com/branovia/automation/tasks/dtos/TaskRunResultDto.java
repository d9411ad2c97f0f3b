/*
 * Holds the list of Task objects produced by a run request; the setter stores the given list as is
 * and returns this.
 */
package com.branovia.automation.tasks.dtos;

import com.branovia.vmanage.server.rest.Task;

import java.util.List;

public class TaskRunResultDto {

    private List<Task> tasks;

    public List<Task> getTasks() {
        return tasks;
    }

    public TaskRunResultDto setTasks(final List<Task> tasks) {
        this.tasks = tasks;
        return this;
    }
}
