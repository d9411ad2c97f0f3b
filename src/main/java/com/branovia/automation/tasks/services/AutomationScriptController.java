/*
 * Serves the REST endpoints under /experimental/automation-scripts: script metadata create, read,
 * update and delete; script-file upload, download, replacement and deletion; category, name and
 * type lookups; and the caller's script permissions. Metadata requests first go through the
 * duplicate checks, then through AutomationScriptConverter into entities handled by
 * AutomationScriptService. Results are converted back, with task and parameter counts added from
 * the task and script services. File requests go to AutomationScriptFileHelper, and their
 * IOExceptions are rethrown as IllegalArgumentException. After a create or update the stored file
 * is scanned for CRLF endings, so the response can flag scripts meant for Unix hosts.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.dtos.AutomationScriptDto;
import com.branovia.automation.tasks.dtos.AutomationScriptParameterDto;
import com.branovia.automation.tasks.dtos.ExitCodeDto;
import com.branovia.automation.tasks.dtos.ScriptAccessDto;
import com.branovia.automation.tasks.dtos.ScriptFileDto;
import com.branovia.automation.tasks.dtos.ScriptNameCategoryDto;
import com.branovia.automation.tasks.dtos.ScriptTypeDto;
import com.branovia.automation.tasks.dtos.ScriptTypesDto;
import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptFile;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.AppUser;
import com.branovia.os.OsName;
import com.branovia.rest.RestUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.RollbackException;
import javax.servlet.http.HttpServletResponse;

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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/experimental/automation-scripts")
public final class AutomationScriptController {
    /**
     * Path segment appended to the experimental REST base path when listScriptTypes builds its
     * links; the relative mapping strings below resolve against the class-level prefix instead.
     */
    private static final String AUTOMATION_SCRIPTS_URL = "automation-scripts";
    private static final String METADATA = "metadata";
    private static final String METADATA_WITH_ID = "metadata/{id}";
    private static final String FILES = "files";
    private static final String TYPES = "types";
    private static final String FILES_WITH_ID = "files/{id}";
    private static final String VALIDATE_FILES_WITH_ID = "files/validate/{id}";
    /**
     * Returned by scriptNotFoundMessage, the message supplier handed to
     * validator.validateEntityNotNull by every lookup keyed on a path id.
     */
    private static final String SCRIPT_NOT_FOUND = "Script not found";
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private AutomationScriptFileHelper helper;
    @Autowired
    private AutomationScriptService scriptService;
    /**
     * Supplies task counts per script, grouped by script for the list endpoint and by a single id
     * for readOneAutomationScript.
     */
    @Autowired
    AutomationTaskService taskService;
    @Autowired
    private AutomationScriptConverter converter;
    @Autowired
    private RestUtils restUtils;
    @Autowired
    private AutomationTaskValidator validator;
    @Autowired
    private AuthorizationService authorizationService;

    /**
     * Lists only scripts that have either an inline body or an attached file; any other script is
     * dropped before conversion. Task and parameter counts come from two grouped queries loaded up
     * front, so each script is looked up in a map rather than queried one by one. A script absent
     * from a map gets 0.
     */
    @RequestMapping(value = METADATA, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<List<AutomationScriptDto>> readAllAutomationScripts(
            @RequestParam(value = "light", required = false, defaultValue = "false") Boolean light) {
        Map<Long, Long> numTasksMap = getNumberOfTasksMap();
        Map<Long, Long> numParamsMap = getNumberOfParametersMap();
        List<AutomationScriptDto> scripts = scriptService
                .readAll(false)
                .stream()
                .filter(s -> s.getInlineScript() != null || s.getFile() != null)
                .peek(script -> {
                    // Runs on the entity before toDto, so with light=true the DTO carries no exit
                    // codes and an empty parameter list, while numParameters is still filled from
                    // the map.
                    if (light) {
                        script.setExitCodes(null).setParameters(Collections.emptyList());
                    }
                })
                .map(script -> converter.toDto(script))
                .peek(dto -> dto.setNumTasks(numTasksMap.getOrDefault(dto.getId(), 0L).intValue())
                        .setNumParameters(numParamsMap.getOrDefault(dto.getId(), 0L).intValue())
                ).collect(Collectors.toList());
        return new ResponseEntity<>(scripts, HttpStatus.OK);
    }

    /**
     * The duplicate checks run on the DTO before conversion, so a repeated exit code or parameter
     * name is rejected before anything is stored. The parameter count comes from the created
     * entity's own list. goodEOL is false only when an attached file meant for Unix contains CRLF.
     */
    @RequestMapping(value = METADATA, method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<AutomationScriptDto> createAutomationScript(@RequestBody AutomationScriptDto automationScriptDto) {
        validate(automationScriptDto);
        AutomationScript script = scriptService.create(converter.toEntity(automationScriptDto), true);
        boolean goodEOL = validateEOL(script);
        logger.info("Created automation script with name: {}", script.getName());
        return new ResponseEntity<>(converter.toDto(script).setNumParameters(script.getParameters().size()).setGoodEOL(goodEOL), HttpStatus.CREATED);
    }

    /**
     * Updates the script named by the path id, not the id in the body. The light flag is passed
     * straight to scriptService.update, and the returned parameter count is re-read from the
     * service by id rather than taken from the entity.
     */
    @RequestMapping(value = METADATA_WITH_ID, method = RequestMethod.PUT, produces = "application/json")
    public ResponseEntity<AutomationScriptDto> updateAutomationScript(@RequestBody AutomationScriptDto automationScriptDto, @PathVariable Long id, @RequestParam(value = "light", required = false, defaultValue = "false") Boolean light) {
        validate(automationScriptDto);
        AutomationScript script = validator.validateEntityNotNull(() -> scriptService.update(id, converter.toEntity(automationScriptDto), light), this::scriptNotFoundMessage);
        boolean goodEOL = validateEOL(script);
        logger.info("Updated automation script with name: {}", script.getName());
        return new ResponseEntity<>(converter.toDto(script).setNumParameters(scriptService.readNumParametersById(id)).setGoodEOL(goodEOL), HttpStatus.OK);
    }

    /**
     * In light mode, parameters and exit codes are set to null on the entity before conversion and
     * numTasks stays 0, which skips the task count query. numParameters is still read from the
     * service, so the count is present even when the list is not.
     */
    @RequestMapping(value = METADATA_WITH_ID, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<AutomationScriptDto> readOneAutomationScript(@PathVariable Long id, @RequestParam(value = "light", required = false, defaultValue = "false") Boolean light) {
        AutomationScript script = validator.validateEntityNotNull(() -> scriptService.read(id, light), this::scriptNotFoundMessage);
        Integer numTasks = 0;
        if (light) {
            script.setParameters(null).setExitCodes(null);
        } else {
            numTasks = taskService.readNumTasksById(id);
        }
        return new ResponseEntity<>(converter.toDto(script).setNumParameters(scriptService.readNumParametersById(id)).setNumTasks(numTasks), HttpStatus.OK);
    }

    @RequestMapping(value = METADATA_WITH_ID, method = RequestMethod.DELETE, produces = "application/json")
    public ResponseEntity<AutomationScriptDto> deleteAutomationScript(@PathVariable Long id) {
        // The script row is deleted first and the file on disk only afterwards, so a failed
        // database delete leaves the file in place.
        try {
            AutomationScript script = validator.validateEntityNotNull(() -> scriptService.delete(id), this::scriptNotFoundMessage);
            if (script.getFile() != null) {
                new File(script.getFile().getPath()).delete();
            }
            logger.info("Removed automation script with name: {}", script.getName());
            return new ResponseEntity<>(converter.toDto(script).setNumParameters(script.getParameters().size()), HttpStatus.OK);
        } catch (TransactionSystemException e) {
            // A rollback whose cause message mentions a remaining table reference is reported as
            // IllegalStateException with a readable reason. Any other TransactionSystemException
            // is rethrown unchanged.
            if (e.getCause() instanceof RollbackException && e.getCause().getMessage() != null && e.getCause().getMessage().contains("is still referenced from table")) {
                throw new IllegalStateException("Cannot delete a script that is a part of a task used in a workflow of a remediation plan");
            }
            throw e;
        }
    }

    /**
     * Without a category, every script is returned. With one, only scripts whose category matches
     * it through String.equals are returned, so case counts.
     */
    @RequestMapping(value = "names", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<List<ScriptNameCategoryDto>> readScriptNames(@RequestParam(value = "category", required = false) String category) {
        Predicate<AutomationScript> filterFunc = script -> true;
        if (category != null) {
            filterFunc = script -> category.equals(script.getCategory());
        }
        List<ScriptNameCategoryDto> namesAndCategories = scriptService.readAll(true)
                .stream()
                .filter(filterFunc)
                .map(script -> new ScriptNameCategoryDto().setName(script.getName()).setCategory(script.getCategory()))
                .collect(Collectors.toList());
        return new ResponseEntity<>(namesAndCategories, HttpStatus.OK);
    }

    /**
     * The helper stores the upload and returns its entity. The response echoes the client's
     * original file name, not the name on the stored entity.
     */
    @RequestMapping(value = FILES, method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<ScriptFileDto> upload(@RequestParam("file") MultipartFile file) {
        ScriptFileDto scriptFileDto = new ScriptFileDto();
        try {
            AutomationScriptFile automationScriptFile = helper.saveAutomationScriptFile(file);
            scriptFileDto.setId(automationScriptFile.getId()).setFileName(file.getOriginalFilename());
        } catch (IOException e) {
            logger.error("Error while processing upload request for automation script", e);
            throw new IllegalArgumentException(e.getMessage());
        }
        logger.info("Created automation script file with name: {}", scriptFileDto.getFileName());
        return new ResponseEntity<>(scriptFileDto, HttpStatus.CREATED);
    }

    /**
     * Writes the file straight into the servlet response, so nothing is returned. An IOException
     * surfaces as IllegalArgumentException carrying its message.
     */
    @RequestMapping(value = FILES_WITH_ID, method = RequestMethod.GET, produces = "text/plain")
    public void download(@PathVariable Long id, HttpServletResponse resp) {
        try {
            helper.sendAutomationScriptFile(resp, id);
        } catch (IOException e) {
            logger.error("Error while processing download request for automation script", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * GET endpoint that returns nothing when the helper's check succeeds; the helper's IOException
     * becomes IllegalArgumentException. It shares the name validate with the private DTO check
     * below, and the two are told apart by parameter type.
     */
    @RequestMapping(value = VALIDATE_FILES_WITH_ID, method = RequestMethod.GET)
    public void validate(@PathVariable Long id) {
        try {
            helper.validateAutomationScriptFileExists(id);
        } catch (IOException e) {
            logger.error("Error while processing validating request for automation script", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Replaces the content of the file with the given id. The response reuses the path id and the
     * upload's original name.
     */
    @RequestMapping(value = FILES_WITH_ID, method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<ScriptFileDto> update(@PathVariable Long id, @RequestParam("file") MultipartFile file) {
        ScriptFileDto scriptFileDto = new ScriptFileDto();
        try {
            helper.updateAutomationScriptFile(file, id);
            scriptFileDto.setId(id).setFileName(file.getOriginalFilename());
        } catch (IOException e) {
            logger.error("Error while processing update request for automation script", e);
            throw new IllegalArgumentException(e.getMessage());
        }
        logger.info("Updated automation script file with name: {}", scriptFileDto.getFileName());
        return new ResponseEntity<>(scriptFileDto, HttpStatus.OK);
    }

    /**
     * The helper returns the removed file entity, which is converted for the response and its name
     * logged.
     */
    @RequestMapping(value = FILES_WITH_ID, method = RequestMethod.DELETE, produces = "application/json")
    public ResponseEntity<ScriptFileDto> delete(@PathVariable Long id) {
        AutomationScriptFile automationScriptFile = helper.deleteAutomationScriptFile(id);
        logger.info("Removed automation script file with name: {}", automationScriptFile.getName());
        return new ResponseEntity<>(converter.toDto(automationScriptFile), HttpStatus.OK);
    }

    @RequestMapping(value = "categories", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<List<String>> listCategories() {
        return new ResponseEntity<>(scriptService.getCategories(), HttpStatus.OK);
    }

    /**
     * Builds one entry per AutomationScriptType constant, with the constant name as its id, plus a
     * link to the script collection and its own URL. Both are plain string concatenation onto the
     * experimental base path, so any separator must come from that path. With base
     * "/api/experimental/", the URL becomes "/api/experimental/automation-scripts/types".
     */
    @RequestMapping(value = TYPES, method = RequestMethod.GET, produces = "application/json")
    public ScriptTypesDto listScriptTypes() {
        ScriptTypesDto scriptTypes = new ScriptTypesDto();
        scriptTypes.setTypes(Stream.of(AutomationScriptType.values())
                .map(type -> new ScriptTypeDto().setId(type.name()).setDescription(type.getDescription()))
                .collect(Collectors.toList()))
                .addLink("scripts", restUtils.getExperimentalRestBasePath() + AUTOMATION_SCRIPTS_URL)
                .setUrl(restUtils.getExperimentalRestBasePath() + AUTOMATION_SCRIPTS_URL + "/" + TYPES);
        return scriptTypes;
    }

    /**
     * Administrators get all four rights. Other users get each right whose authority name,
     * upper-cased, matches one of the four cases, so "edit_script_task" grants edit. Unknown
     * authorities are ignored, and a null authority collection sets no flag.
     */
    @RequestMapping(value = "access", method = RequestMethod.GET, produces = "application/json")
    public ScriptAccessDto getAccessPermissions() {
        ScriptAccessDto access = new ScriptAccessDto();
        AppUser appUser = authorizationService.readLoggedInUser();
        if (authorizationService.isAdmin(appUser)) {
            access.setCreate(true).setEdit(true).setDelete(true).setDownload(true);
        } else {
            Collection<? extends GrantedAuthority> authorities = appUser.getAuthorities();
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
                        case "DOWNLOAD_SCRIPT":
                            access.setDownload(true);
                            break;
                    }
                }
            }
        }
        return access;
    }

    private String scriptNotFoundMessage() {
        return SCRIPT_NOT_FOUND;
    }

    /**
     * Each row from countTasksGroupByScriptId is read as [script id, task count]. Both must be
     * Long, or the cast fails with ClassCastException. If a script id repeats across rows, its
     * last count wins.
     */
    private Map<Long, Long> getNumberOfTasksMap() {
        Map<Long, Long> tasksForScriptMap = new HashMap<>();
        for (Object[] tasksForScript : taskService.countTasksGroupByScriptId()) {
            tasksForScriptMap.put((Long)tasksForScript[0], (Long)tasksForScript[1]);
        }
        return tasksForScriptMap;
    }

    /**
     * Rows have the same shape as the task counts: [script id, parameter count], both Long.
     */
    private Map<Long, Long> getNumberOfParametersMap() {
        Map<Long, Long> numberOfParametersMap = new HashMap<>();
        for (Object[] paramLine : scriptService.readNumParameters()) {
            numberOfParametersMap.put((Long)paramLine[0], (Long)paramLine[1]);
        }
        return numberOfParametersMap;
    }

    /**
     * Runs the exit-code check before the parameter-name check; the first one that finds a repeat
     * aborts the request with IllegalArgumentException.
     */
    private void validate(AutomationScriptDto automationScriptDto) {
        checkExitCodes(automationScriptDto);
        checkParamNames(automationScriptDto);
    }

    /**
     * Only an attached file for an OS list that OsName treats as Unix is scanned; inline scripts
     * and other platforms always count as good. searchForPattern gives a negative result when the
     * CRLF bytes are absent, so any CRLF makes this false.
     */
    private boolean validateEOL(AutomationScript script) {
        AutomationScriptFile file = script.getFile();
        if (file != null && OsName.isUnixSystem(script.getOsList())) {
            try {
                return file.searchForPattern("\r\n".getBytes()) < 0;
            } catch (IOException e) {
                // unreadable file is treated as having good line endings
            }
        }
        return true;
    }

    /**
     * A null exit-code list passes. Otherwise codes are compared by value, and the localized
     * message lists every repeat that duplicates returns.
     */
    private void checkExitCodes(AutomationScriptDto automationScriptDto) {
        List<ExitCodeDto> exitCodeDtos = automationScriptDto.getExitCodes();
        if (exitCodeDtos == null) {
            return;
        }
        List<Integer> exitCodesList = exitCodeDtos
                .stream()
                .map(ExitCodeDto::getCode)
                .collect(Collectors.toList());
        exitCodesList = duplicates(exitCodesList);
        if (exitCodesList.size() > 0) {
            logger.error("Exit codes duplication found: {}", exitCodesList);
            throw new IllegalArgumentException(Messages.message("automation-scripts.error-code-duplication", new String[]{exitCodesList.toString()}));
        }
    }

    /**
     * Same rule for parameter names, which are compared with equals, so "Host" and "host" count as
     * distinct.
     */
    private void checkParamNames(AutomationScriptDto automationScriptDto) {
        List<AutomationScriptParameterDto> params = automationScriptDto.getParameters();
        if (params == null) {
            return;
        }
        List<String> paramNamesList = params
                .stream()
                .map(AutomationScriptParameterDto::getName)
                .collect(Collectors.toList());
        paramNamesList = duplicates(paramNamesList);
        if (paramNamesList.size() > 0) {
            logger.error("Parameters names duplication found: {}", paramNamesList);
            throw new IllegalArgumentException(Messages.message("automation-scripts.param-name-duplication", new String[]{paramNamesList.toString()}));
        }
    }

    /**
     * Compares every pair once and adds the later element of each equal pair, so the result has
     * one entry per matching pair. For example, [1, 2, 1, 1] yields [1, 1, 1] from pairs 0-2, 0-3
     * and 2-3. An empty result means all elements differ, and the input list is left unchanged.
     */
    private <T> List<T> duplicates(List<T> origin) {
        List<T> dups = new ArrayList<>();
        for (int j = 0; j < origin.size(); j++) {
            for (int k = j + 1; k < origin.size(); k++) {
                if (origin.get(k).equals(origin.get(j))) {
                    dups.add(origin.get(k));
                }
            }
        }
        return dups;
    }
}
