/*
 * Exposes REST endpoints under /experimental/task-scheduler to list, read, create, update, enable,
 * disable, delete and immediately run task schedulers. Requests pass through
 * AutomationTaskSchedulerConverter to become entities and go to AutomationTaskSchedulerService for
 * storage and execution; results return through the converter as DTOs. The listing is filtered by
 * the user's endpoint scope. The endpoints that act on an existing scheduler by id first call
 * checkCanManage, which throws AccessDeniedException unless the user's scope allows managing that
 * scheduler.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.dtos.TaskSchedulerDisplayDto;
import com.branovia.automation.tasks.dtos.TaskSchedulerDto;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/task-scheduler")
public class AutomationTaskSchedulerController {

    private final AutomationTaskSchedulerService automationTaskSchedulerService;
    private final AutomationTaskSchedulerConverter converter;
    private final ScopeByServersUtil scopeByServersUtil;

    @GetMapping
    public List<TaskSchedulerDisplayDto> getAllTaskSchedulers() {
        // All schedulers are loaded. The converter then drops those whose smart groups the
        // caller's scope does not reach and marks which of the rest can be managed.
        List<AutomationTaskScheduler> schedulers = automationTaskSchedulerService.findAll();
        UserEndpointsScope scope = scopeByServersUtil.getAllUserEndpointsScope();
        return converter.toDisplayDtoList(schedulers, scope);
    }

    @GetMapping("/{id}")
    public TaskSchedulerDto getTaskSchedulerById(@PathVariable Long id) {
        AutomationTaskScheduler scheduler = automationTaskSchedulerService.getById(id);
        return converter.toDto(scheduler);
    }

    @PostMapping
    @ResponseStatus(code = HttpStatus.CREATED)
    public TaskSchedulerDto createTaskScheduler(@RequestBody TaskSchedulerDto taskSchedulerDto) {
        // Conversion resolves the task and smart groups by id before the service creates the
        // scheduler, and the response carries status 201.
        AutomationTaskScheduler entity = converter.toEntity(taskSchedulerDto);
        AutomationTaskScheduler created = automationTaskSchedulerService.create(entity);
        return converter.toDto(created);
    }

    // For one time execution now (run now)
    @PostMapping("/start/{id}")
    public boolean start(@PathVariable Long id) {
        // Runs the scheduler once, straight away, independent of its schedule.
        checkCanManage(id);
        automationTaskSchedulerService.start(id);
        return true;
    }

    @PutMapping("/{id}")
    public TaskSchedulerDto updateTaskScheduler(@PathVariable Long id, @RequestBody TaskSchedulerDto taskSchedulerDto) {
        // Permission is checked against the stored scheduler before the body is converted and
        // applied.
        checkCanManage(id);
        AutomationTaskScheduler updated = automationTaskSchedulerService.update(id, converter.toEntity(taskSchedulerDto));
        return converter.toDto(updated);
    }

    @PatchMapping("/enable/{id}")
    public void enableTaskScheduler(@PathVariable Long id) {
        checkCanManage(id);
        automationTaskSchedulerService.changeEnabled(id, true);
    }

    @PatchMapping("/disable/{id}")
    public void disableTaskScheduler(@PathVariable Long id) {
        checkCanManage(id);
        automationTaskSchedulerService.changeEnabled(id, false);
    }

    @DeleteMapping("/{id}")
    public void deleteTaskScheduler(@PathVariable Long id) {
        checkCanManage(id);
        automationTaskSchedulerService.deleteScheduler(id);
    }

    // The listing's canManage rule, for the scheduler of the given id.
    private void checkCanManage(Long id) {
        // Reads the scheduler by id and builds the scope with getAllUserEndpointsScope(null,
        // false), a different overload from the one the listing uses.
        if (!converter.canManage(automationTaskSchedulerService.getById(id), scopeByServersUtil.getAllUserEndpointsScope(null, false))) {
            throw new AccessDeniedException("Not allowed to manage task scheduler " + id);
        }
    }

    /**
     * Constructor injection of the three collaborators held in the final fields.
     */
    public AutomationTaskSchedulerController(final AutomationTaskSchedulerService automationTaskSchedulerService, final AutomationTaskSchedulerConverter converter, final ScopeByServersUtil scopeByServersUtil) {
        this.automationTaskSchedulerService = automationTaskSchedulerService;
        this.converter = converter;
        this.scopeByServersUtil = scopeByServersUtil;
    }

}
