/*
 * Serves the experimental automation-task REST endpoints: the caller's task permissions, filtered
 * task listings, and create, update, read and delete of a single task. Listing builds one
 * predicate per request filter; each starts as pass-all and is replaced only when that filter is
 * set. It then streams the service's tasks through the predicates, converts the survivors to DTOs
 * and adds parameter, activity, workflow and scheduler counts from maps read up front. The GET
 * listing packs its query parameters into a request DTO and reuses the POST handler, and writes
 * validate the DTO before calling the task service.
 */
package com.branovia.automation.tasks.services;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

import com.branovia.automation.tasks.dtos.AutomationTaskDto;
import com.branovia.automation.tasks.dtos.AutomationTaskRequestDto;
import com.branovia.automation.tasks.dtos.TaskAccessDto;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.AppUser;
import com.branovia.os.OsName;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.persistence.RollbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/" + AutomationTaskController.TASKS_URL)
public final class AutomationTaskController {

    /**
     * Shared path segment; the class-level mapping puts /experimental/ in front of it.
     */
    public static final String TASKS_URL = "automation-tasks";
    private static final String REQ_TASKS_URL = "req";
    private static final String WITH_ID = "/{id}";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired private AutomationTaskService taskService;
    @Autowired private AutomationTaskConverter converter;
    @Autowired private AutomationTaskValidator validator;
    @Autowired private AuthorizationService authorizationService;
    @Autowired private AutomationTaskSchedulerService taskSchedulerService;

    /**
     * Admins get all six permissions. Other users get one flag per recognised authority, matched
     * after upper-casing, so run_task counts as RUN_TASK. Unknown authorities and a null authority
     * list set no flag here.
     */
    @RequestMapping(value = "access", method = GET, produces = APPLICATION_JSON_VALUE)
    public TaskAccessDto getAccessPermissions() {
        TaskAccessDto access = new TaskAccessDto();
        final AppUser appUser = authorizationService.readLoggedInUser();
        if (authorizationService.isAdmin(appUser)) {
            access.setCreate(true).setEdit(true).setDelete(true).setRun(true).setCancel(true).setCopy(true);
        } else {
            final Collection<? extends GrantedAuthority> authorities = appUser.getAuthorities();
            if (authorities != null) {
                for (GrantedAuthority grantedAuthority : authorities) {
                    switch (grantedAuthority.getAuthority().toUpperCase()) {
                        case "CREATE_SCRIPT_TASK":
                            access.setCreate(true);
                            break;
                        case "EDIT_SCRIPT_TASK":
                            access.setEdit(true);
                            break;
                        case "DELETE_SCRIPT_TASK":
                            access.setDelete(true);
                            break;
                        case "RUN_TASK":
                            access.setRun(true);
                            break;
                        case "CANCEL_TASK":
                            access.setCancel(true);
                            break;
                        case "COPY_TASK":
                            access.setCopy(true);
                            break;
                    }
                }
            }
        }
        return access;
    }


    @RequestMapping(value = REQ_TASKS_URL, method = POST, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<List<AutomationTaskDto>> readAllAutomationTasks(@RequestBody AutomationTaskRequestDto requestDto) {

        // This map is built even in light mode, so every listed DTO gets a parameter count, which
        // is 0 for a task with no row.
        final Map<Long, Long> numParamsMap = getNumberOfParametersMap();
        Predicate<AutomationTask> allPassFilterFunc = task -> true;
        Predicate<AutomationTask> scriptFilterFunc = allPassFilterFunc;
        Predicate<AutomationTask> categoryFilterFunc = allPassFilterFunc;
        Predicate<AutomationTask> taskIdsFilterFunc = allPassFilterFunc;
        Predicate<AutomationTask> userFilterFunc = allPassFilterFunc;
        Predicate<AutomationTask> osFilterFunc = allPassFilterFunc;
        Predicate<AutomationTask> ossFilterFunc = allPassFilterFunc;
        Predicate<AutomationTask> showDisabledFunc = allPassFilterFunc;

        // Only the script filter drops tasks that have no script; the category, os, oss and
        // disabled filters let script-less tasks through.
        if (requestDto.getScriptId() != null) {
            scriptFilterFunc = (task -> (task.getScript() != null
                    && requestDto.getScriptId().equals(task.getScript().getId())));
        }

        // Compares with equals against the creator's full name, so case and spacing must match
        // exactly.
        if (requestDto.getUser() != null) {
            userFilterFunc = (task -> requestDto.getUser().equals(task.getCreatedBy().getFullName()));
        }
        if (requestDto.getCategory() != null) {
            categoryFilterFunc = (task -> ((task.getScript() == null)
                    || requestDto.getCategory().equals(task.getScript().getCategory())));
        }
        if (requestDto.getOs() != null) {
            osFilterFunc = task -> {
                return (task.getScript() == null || filterByOsPredicate(task, requestDto.getOs()));
            };
        }
        // A null or empty task id string leaves this filter as pass-all instead of matching
        // nothing.
        if (requestDto.getTaskIds() != null && !requestDto.getTaskIds().isEmpty()) {
            taskIdsFilterFunc = task -> {
                return filterByTaskIds(task, requestDto.getTaskIds());
            };
        }
        // While disabled tasks are hidden, a scripted task passes only if its script's active flag
        // is TRUE; a null flag counts as inactive.
        if (!requestDto.getShowDisabled()) {
            showDisabledFunc = task -> task.getScript() == null || Boolean.TRUE.equals(task.getScript().getActive());
        }

        if (requestDto.getOss() != null && !requestDto.getOss().isEmpty()) {
            ossFilterFunc = task -> {
                return task.getScript() == null || filterByAllOss(task, requestDto.getOss());
            };
        }

        // Light mode skips the three count queries. The empty maps make get return null, so those
        // DTO fields end up null, not 0.
        Map<Long, Integer> tasksToActivitiesCount = requestDto.getLight() ?
                new HashMap<Long, Integer>() : taskService.getTasksToActivitiesCount();

        Map<Long, List<String>> tasksToWorkflowNames = requestDto.getLight() ?
                new HashMap<Long, List<String>>() : taskService.getTasksToWorkflowNames();

        Map<Long, Long> tasksToSchedulerCount = requestDto.getLight() ?
                new HashMap<Long, Long>() : taskSchedulerService.getTasksToSchedulersCount();

        // The filters run per task in the order listed, and the first one that fails skips the
        // rest for that task.
        List<AutomationTaskDto> tasks = taskService.readAll(requestDto.getLight())
                .stream()
                .filter(scriptFilterFunc)
                .filter(userFilterFunc)
                .filter(categoryFilterFunc)
                .filter(osFilterFunc)
                .filter(showDisabledFunc)
                .filter(taskIdsFilterFunc)
                .filter(ossFilterFunc)
                .peek(task -> {
                    // Clearing the parameters before conversion keeps them out of light DTOs,
                    // while the count still comes from numParamsMap.
                    if (requestDto.getLight()) {
                        task.setParameters(null);
                    }
                })
                .map(task -> {
                    return converter.toDto(task);
                })
                .peek(
                        dto -> {
                            dto.setNumParameters(numParamsMap.getOrDefault(dto.getId(), 0L).intValue());
                            dto.setActivitiesCount(tasksToActivitiesCount.get(dto.getId()));
                            dto.setConnectedWorkflows(tasksToWorkflowNames.get(dto.getId()));
                            dto.setAutomationTaskSchedulersCount(tasksToSchedulerCount.get(dto.getId()));
                        }
                )
                .collect(Collectors.toList());
        return new ResponseEntity(tasks, HttpStatus.OK);
    }

    /**
     * The GET form cannot set oss, so no oss filter applies. light and showDisabled default to
     * false, so tasks with inactive scripts are hidden unless the caller asks for them.
     */
    @RequestMapping(method = GET, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<List<AutomationTaskDto>> readAllAutomationTasks(
            @RequestParam(value = "light", required = false, defaultValue = "false") final Boolean light,
            @RequestParam(value = "scriptId", required = false) final Long scriptId,
            @RequestParam(value = "user", required = false) final String user,
            @RequestParam(value = "category", required = false) final String category,
            @RequestParam(value = "os", required = false) final String os,
            @RequestParam(value = "taskIds", required = false) final String taskIds,
            @RequestParam(value = "showDisabled", required = false, defaultValue = "false") final Boolean showDisabled) {
        return readAllAutomationTasks(new AutomationTaskRequestDto()
                .setLight(light)
                .setScriptId(scriptId)
                .setUser(user)
                .setCategory(category)
                .setOs(os)
                .setTaskIds(taskIds)
                .setShowDisabled(showDisabled));
    }

    @RequestMapping(method = POST, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<AutomationTaskDto> createAutomationTask (
            @RequestBody final AutomationTaskDto automationTaskDto
    ){
        // Validation runs before conversion, so a rejected DTO never reaches the service.
        validator.validate(automationTaskDto);
        final AutomationTask task = taskService.create(converter.toEntity(automationTaskDto), true);
        logger.info("Created automation task with name: {}", task.getName());
        // The parameter count is taken from the created entity's own parameter list rather than
        // from a query.
        return new ResponseEntity<>(converter.toDto(task).setNumParameters(task.getParameters().size()), HttpStatus.CREATED);
    }

    @RequestMapping(value = WITH_ID, method = PUT, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<AutomationTaskDto> updateAutomationTask (
            @RequestBody final AutomationTaskDto automationTaskDto,
            @PathVariable final Long id,
            @RequestParam(value = "light", required = false, defaultValue = "false") final Boolean light
    ){
        // Loading the stored task first lets the validator check the incoming DTO against it. The
        // not-null check then wraps the update itself, using the same not-found message as reads
        // and deletes.
        final AutomationTask persistedTask = taskService.readByIdAndVerifyExistence(id);
        validator.validate(automationTaskDto, persistedTask);
        final AutomationTask task = validator.validateEntityNotNull(
            () -> taskService.update(id, converter.toEntity(automationTaskDto), light, false, true),
            validator::taskNotFoundMessage);
        logger.info("Updated automation task with name: {}", task.getName());
        // The parameter count is re-read by id after the update instead of being taken from the
        // returned entity.
        return new ResponseEntity<>(converter.toDto(task).setNumParameters(taskService.readNumParametersById(id)), HttpStatus.OK);
    }

    @RequestMapping(value = WITH_ID, method = GET, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<AutomationTaskDto> readOneAutomationTask (
        @PathVariable final Long id,
        @RequestParam(value = "light", required = false, defaultValue = "false") final Boolean light
    ){
        final AutomationTask task = validator.validateEntityNotNull(
            () -> taskService.read(id, light),
            validator::taskNotFoundMessage);
        // Light reads drop the parameter list from the output, but the parameter count is still
        // queried by id.
        if (light) {
          task.setParameters(null);
        }
        return new ResponseEntity<>(converter.toDto(task).setNumParameters(taskService.readNumParametersById(id)), HttpStatus.OK);
    }


    @RequestMapping(value = WITH_ID, method = DELETE, produces = APPLICATION_JSON_VALUE)
    public ResponseEntity<AutomationTaskDto> deleteAutomationTask (
            @PathVariable final Long id
    ){
        try {
            final AutomationTask task = validator.validateEntityNotNull(
                () -> taskService.delete(id),
                validator::taskNotFoundMessage);
            logger.info("Removed automation task with name: {}", task.getName());
            return new ResponseEntity<>(converter.toDto(task).setNumParameters(task.getParameters().size()), HttpStatus.OK);
        } catch (TransactionSystemException e) {
            // A rollback whose cause message says the row is still referenced from a table is
            // reported as a task used in a remediation plan workflow. Every other transaction
            // failure is rethrown unchanged.
            if (e.getCause() instanceof RollbackException &&
                    e.getCause().getMessage() != null &&
                    e.getCause().getMessage().contains("is still referenced from table")
            ) {
                throw new IllegalStateException("Cannot delete a task used in a workflow of a remediation plan");
            }
            throw e;
        }
    }


    /**
     * Each row from readNumParameters is a pair of task id and parameter count, both cast to Long.
     */
    private Map<Long, Long> getNumberOfParametersMap() {
        final Map<Long, Long> numberOfParametersMap = new HashMap<>();
        for (Object[] paramLine : taskService.readNumParameters()) {
            numberOfParametersMap.put( (Long) paramLine[0], (Long) paramLine[1]);
        }
        return numberOfParametersMap;
    }

    /**
     * Script OS strings are parsed by enum constant name, unknown ones are dropped, and each
     * remaining one is widened to its hierarchy of children. Requested names are matched against
     * getName(), not the constant name, and null, empty and unmatched entries are skipped. The
     * task passes only if at least one requested OS was recognised and every recognised one is in
     * the script's widened set, so a request of only unknown names excludes every scripted task.
     */
    private boolean filterByAllOss(AutomationTask task, List<String> oss) {
        final Set<OsName> scriptOss = new HashSet<>();
        task.getScript().getOsList().stream().map(osName -> {
            try {
                return OsName.valueOf(osName);
            } catch (IllegalArgumentException e) {
                //Ignore Illegal os names
                return null;
            }
        })
                .filter(Objects::nonNull)
                .forEach(os -> scriptOss.addAll(os.getHierarchyToChildren()));
        final OsName[] values = OsName.values();
        final Set<OsName> candidates = new HashSet<>();
        oss.forEach(n -> {
            if (n == null || n.isEmpty()) {
                return;
            }
            for (OsName osName : values) {
                if (n.equals(osName.getName())) {
                    candidates.add(osName);
                    return;
                }
            }
        });
        return !candidates.isEmpty() && scriptOss.containsAll(candidates);
    }

    /**
     * Each comma-separated entry is parsed with OsName.valueOf, so it must be an exact constant
     * name, and any other entry throws IllegalArgumentException. The task passes as soon as one
     * child in one requested OS's hierarchy matches the script's OS list, and the outer loop stops
     * there.
     */
    private boolean filterByOsPredicate(AutomationTask task, String os) {
        boolean containsAnyOs = false;

        List<OsName> scriptOsList = task.getScript()
                .getOsList()
                .stream()
                .map(osName -> {
                    try {
                        return OsName.valueOf(osName);
                    } catch (IllegalArgumentException e) {
                        //Ignore Illegal os names
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The split is on bare commas with no trimming, so an entry must carry no surrounding
        // spaces.
        String[] osList = os.split(",");

        for (int i = 0; !containsAnyOs && i < osList.length; i++) {
            for (OsName childOs : OsName.valueOf(osList[i]).getHierarchyToChildren()) {
                containsAnyOs = matchOsNameOrChildOsName(scriptOsList, childOs);
                if (containsAnyOs) {
                    break;
                }
            }

        }

        return containsAnyOs;
    }

    /**
     * Compares the task id's decimal string against each comma-separated entry exactly: "3,17"
     * keeps tasks 3 and 17, while "3, 17" keeps only task 3.
     */
    private boolean filterByTaskIds(AutomationTask task, String taskIds) {
         String[] ids = taskIds.split(",");
         for (String id : ids) {
             if (id.equals(task.getId().toString())) {
                 return true;
             }
         }
         return false;
    }

    /**
     * True when the script lists the OS directly or the OS appears in getHierarchyToChildren of
     * any listed script OS; an empty script list returns false.
     */
    private boolean matchOsNameOrChildOsName(List<OsName> scriptOsList, OsName os) {
        if (scriptOsList.contains(os)) {
            return true;
        }
        for (OsName scriptOs : scriptOsList) {
            Collection<OsName> scriptOsWithChildren = scriptOs.getHierarchyToChildren();
            if (scriptOsWithChildren.contains(os)) {
                return true;
            }
        }
        return false;
    }
}
