/*
 * Manages automation script definitions and their exit codes and parameters, with per-method
 * Spring Security rules and transactions. Create and update stamp audit fields, write an AUDIT log
 * entry and save through ensureUniqueNameForBuiltInAndSave, which frees a name taken by a
 * non-built-in script before a built-in one is saved. Updating by id copies the input onto the
 * stored entity, swaps its file through AutomationScriptFileHelper and merges the child lists with
 * CollectionUtil and the two updater functions. It then evicts cached AutomationTask entities.
 * Read methods called with lazy set to false touch the child collections so they load inside the
 * transaction.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptCategory;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationScriptFile;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.repositories.AutomationScriptExitCodeRepository;
import com.branovia.automation.tasks.repositories.AutomationScriptParameterRepository;
import com.branovia.automation.tasks.repositories.AutomationScriptRepository;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.utils.CollectionUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AutomationScriptServiceImpl implements AutomationScriptService {

    @Autowired
    private AutomationScriptRepository scriptRepository;

    @Autowired
    private AutomationScriptFileHelper fileHelper;

    @Autowired
    private AutomationScriptParameterRepository parameterRepository;

    @Autowired
    private TimeService timeService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private AutomationTaskService automationTaskService;

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private LogService logService;

    @Autowired
    private AutomationScriptExitCodeRepository exitCodeRepository;

    /**
     * Injected through the setter below rather than by a field annotation.
     */
    private CollectionUtil collectionUtil;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    public void setCollectionUtil(CollectionUtil collectionUtil) {
        this.collectionUtil = collectionUtil;
    }

    /**
     * Copies description, success and script id from the incoming exit code onto the stored one
     * where they differ, and returns true if any of them changed. The code itself is never copied,
     * because it is the key the merge comparator matches on.
     */
    private BiFunction<AutomationScriptExitCode, AutomationScriptExitCode, Boolean> scriptExitCodeUpdater =
            (source, destination) -> {
                boolean updated = false;
                if (!Objects.equals(source.getDescription(), destination.getDescription())) {
                    destination.setDescription(source.getDescription());
                    updated = true;
                }
                if (!Objects.equals(source.getSuccess(), destination.getSuccess())) {
                    destination.setSuccess(source.getSuccess());
                    updated = true;
                }
                if (!Objects.equals(source.getScriptId(), destination.getScriptId())) {
                    destination.setScriptId(source.getScriptId());
                    updated = true;
                }
                return updated;
            };

    /**
     * Same pattern for parameters, over description, type, value, required flag and script id; the
     * name is left alone because the parameter merge matches on it. For example, when only the
     * value differs, only value is set and the function returns true.
     */
    private BiFunction<AutomationScriptParameter, AutomationScriptParameter, Boolean> scriptParameterUpdater =
            (source, destination) -> {
                boolean updated = false;
                if (!Objects.equals(source.getDescription(), destination.getDescription())) {
                    destination.setDescription(source.getDescription());
                    updated = true;
                }
                if (!Objects.equals(source.getType(), destination.getType())) {
                    destination.setType(source.getType());
                    updated = true;
                }
                if (!Objects.equals(source.getValue(), destination.getValue())) {
                    destination.setValue(source.getValue());
                    updated = true;
                }
                if (!Objects.equals(source.getRequired(), destination.getRequired())) {
                    destination.setRequired(source.getRequired());
                    updated = true;
                }
                if (!Objects.equals(source.getScriptId(), destination.getScriptId())) {
                    destination.setScriptId(source.getScriptId());
                    updated = true;
                }
                return updated;
            };

    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public int countByName(String name) {
        return scriptRepository.countByName(name);
    }

    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public List<AutomationScript> readAll(boolean lazy) {
        List<AutomationScript> scripts = scriptRepository.findAll();
        if (!lazy) {
            // Calling size() makes each lazy collection load while the read-only transaction is
            // still open, so callers can use the children after it ends.
            scripts.forEach(script -> {
                script.getParameters().size();
                script.getExitCodes().size();
            });
        }
        return scripts;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public AutomationScript getByName(String scriptName) {
        AutomationScript scriptByName = null;
        // An empty name returns null without running a query.
        if (!scriptName.isEmpty()) {
            scriptByName = scriptRepository.getByName(scriptName);
        }
        return scriptByName;
    }


    @Override
    @PreAuthorize("hasAuthority('CREATE_SCRIPT_TASK')")
    @Transactional
    public AutomationScript create(AutomationScript automationScript, boolean shouldLog) {
        // Creation and modification share one timestamp and one user, so a new script starts with
        // matching audit fields.
        Date now = timeService.readCurrentDate();
        AppUser user = authorizationService.readLoggedInUser();
        automationScript.setCreationTime(now);
        automationScript.setModificationTime(now);
        automationScript.setCreatedBy(user);
        automationScript.setModifiedBy(user);

        // Passing shouldLog through decides whether the rename of a clashing script goes to the
        // log service or only to the application logger.
        AutomationScript created = ensureUniqueNameForBuiltInAndSave(automationScript, shouldLog);

        if(shouldLog) {
            logService.log(LogLevel.AUDIT, Messages.message("logs.automation_scripts.create",
                    created.getName()), null, user);
        }

        return created;
    }

    @Override
    @PreAuthorize("hasAuthority('EDIT_SCRIPT_TASK')")
    @Transactional
    public AutomationScript update(AutomationScript script, boolean shouldLog) {
        // Unlike create, this method stamps no time or user, so the audit entry records whatever
        // modifiedBy the caller has already set.
        AutomationScript scriptPersisted = ensureUniqueNameForBuiltInAndSave(script, shouldLog);

        if(shouldLog) {
            logService.log(LogLevel.AUDIT, Messages.message("logs.automation_scripts.update",
                    script.getName()), null, script.getModifiedBy());
        }
        return scriptPersisted;
    }

    @PreAuthorize("hasAuthority('EDIT_SCRIPT_TASK')")
    @Transactional
    @Override
    public AutomationScript update(Long id, final AutomationScript input, boolean skipArrays) {

        // A missing id skips all changes and logging and returns null, though the cache eviction
        // below still runs.
        AutomationScript persisted = scriptRepository.findById(id).orElse(null);
        if (persisted != null) {
            // Every field is overwritten from the input, null values included. The file setter
            // first deletes the stored file when the input refers to a different file or to none.
            persisted
                    .setName(input.getName())
                    .setFile(deleteOldFileIfExistsAndDifferent(persisted.getFile(), input.getFile()))
                    .setDescription(input.getDescription())
                    .setCategory(input.getCategory())
                    .setType(input.getType())
                    .setOsList(input.getOsList())
                    .setInlineScript(input.getInlineScript())
                    .setModifiedBy(authorizationService.readLoggedInUser())
                    .setModificationTime(timeService.readCurrentDate())
                    .setBuiltIn(input.getBuiltIn())
                    .setActive(input.getActive());


            // With skipArrays true, the stored exit codes and parameters are left untouched.
            if (!skipArrays) {
                // exit codes and parameters are bound to this script's id
                input.getExitCodes().forEach(ec -> ec.setScriptId(id));
                input.getParameters().forEach(prm -> prm.setScriptId(id));


                // exit codes
                collectionUtil.mergeLists(input.getExitCodes(), persisted.getExitCodes(),
                        Comparator.comparing(AutomationScriptExitCode::getCode), scriptExitCodeUpdater);
                // parameters
                collectionUtil.mergeLists(input.getParameters(), persisted.getParameters(),
                        Comparator.comparing(AutomationScriptParameter::getName), scriptParameterUpdater);
            }

            // Here a rename of a clashing script is always written to the log service, whatever
            // the caller wants. The two size() calls then load the children of the returned
            // entity.
            persisted = ensureUniqueNameForBuiltInAndSave(persisted, true);
            persisted.getExitCodes().size();
            persisted.getParameters().size();
            logService.log(LogLevel.AUDIT, Messages.message("logs.automation_scripts.update",
                    persisted.getName()), null, persisted.getModifiedBy());

        }

        // Evicting AutomationTask from the second-level cache makes later reads reload tasks from
        // the database instead of returning copies cached before this change.
        em.getEntityManagerFactory().getCache().evict(AutomationTask.class);

        return persisted;
    }

    @Override
    @Transactional
    @PermitAll
    public List<AutomationScriptParameter> getScriptParameters(AutomationScript script) {
        // Reads the parameters fresh from the repository by script id, not from the script's own
        // collection.
        return parameterRepository.findByScriptId(script.getId());
    }

    private AutomationScript ensureUniqueNameForBuiltInAndSave(AutomationScript candidate, boolean shouldWriteToLogService) {
        // Only built-in candidates are checked for a name clash; all others are saved directly.
        if (Boolean.TRUE.equals(candidate.getBuiltIn())) {
            AutomationScript persisted = scriptRepository.getByName(candidate.getName());
            // A clash exists only when a different script that is not built-in holds the name. Two
            // built-ins with the same name, or the candidate found under its own name, are left as
            // they are.
            if (persisted != null && !persisted.getId().equals(candidate.getId()) && !Boolean.TRUE.equals(persisted.getBuiltIn())) {
                // Appending the nanosecond clock makes the old name unique: backup becomes
                // backup-<nanoTime>. saveAndFlush writes the rename to the database before the
                // candidate is saved under the freed name.
                persisted.setName(persisted.getName() + "-" + System.nanoTime());
                scriptRepository.saveAndFlush(persisted);
                String msg = Messages.message("logs.automation_scripts.update", candidate.getName());
                String detail = "Renamed to " + persisted.getName() + " to support built-in script with the same name";
                if (shouldWriteToLogService) {
                    logService.auditByLoggedInUser(
                            Messages.message("logs.automation_scripts.update", persisted.getName()),
                            detail);
                } else {
                    logger.info(msg + ". " + detail);
                }
                // Evicted here as well, so tasks are reloaded after the renamed script has been
                // flushed.
                em.getEntityManagerFactory().getCache().evict(AutomationTask.class);
                return scriptRepository.save(candidate);
            }
            return scriptRepository.save(candidate);
        }
        return scriptRepository.save(candidate);
    }


    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public AutomationScriptParameter readParameterByScriptIdAndName(Long scriptId, String name) {
        return parameterRepository.findByScriptIdAndName(scriptId, name);
    }

    private AutomationScriptFile deleteOldFileIfExistsAndDifferent(AutomationScriptFile persisted, AutomationScriptFile input) {

        // Worked cases: with no stored file there is nothing to delete. With stored id 5 and input
        // id 5 the file is kept. With stored id 5 and input id 7, or no input file, file 5 is
        // deleted. The input is returned in every case so the caller sets it on the script.
        boolean differentFile;

        if (persisted == null) {
            differentFile = input != null; // meaning that previously (in persisted) there was no script file but now there is. anyway new file
        } else {
            differentFile = input == null || !persisted.getId().equals(input.getId()); // meaning that now there is a different file or no file
        }

        if (differentFile && persisted != null) {
            // Deleting through the helper removes both the record and its content file, under the
            // file service's EDIT or DELETE authority.
            fileHelper.deleteAutomationScriptFile(persisted.getId()); // delete persisted
        }
        return input;
    }

    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public AutomationScript read(Long id, boolean lazy) {
        AutomationScript script = scriptRepository.findById(id).orElse(null);
        if (script != null && !lazy) {
            script.getParameters().size();
            script.getExitCodes().size();
        }
        return script;
    }

    @Override
    @PreAuthorize("hasAuthority('DELETE_SCRIPT_TASK')")
    @Transactional
    public AutomationScript delete(Long id) {
        AutomationScript script = scriptRepository.findById(id).orElse(null);
        if (script != null) {
            // The attached file record and its content are removed before the script row is
            // deleted.
            if (script.getFile() != null) {
                fileHelper.deleteAutomationScriptFile(script.getFile().getId());
            }
            scriptRepository.deleteById(id);
            logService.log(LogLevel.AUDIT,Messages.message("logs.automation_scripts.delete",
                    script.getName()), null, authorizationService.readLoggedInUser());
        }
        return script;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<String> getCategories() {
        List<String> categories = scriptRepository.findCategories();
        // The stored categories are passed through AutomationScriptCategory.addGeneralIfMissed
        // before they are returned.
        return AutomationScriptCategory.addGeneralIfMissed(categories);
    }

    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public List<Object[]> readNumParameters() {
        return parameterRepository.countParametersGroupByScriptId();
    }

    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public Integer readNumParametersById(Long id) {
        return parameterRepository.countParametersBySciptId(id);
    }

    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public AutomationScriptParameter readParameterById(Long id) {
        return parameterRepository.findById(id).orElse(null);
    }

    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public AutomationScriptExitCode readExitCodeById(Long scriptExitCodeId) {
        return exitCodeRepository.findById(scriptExitCodeId).orElse(null);
    }


    @PreAuthorize("hasAnyAuthority('CREATE_SCRIPT_TASK','EDIT_SCRIPT_TASK')")
    @Transactional
    public List<AutomationScriptParameter> persistParameters(List<AutomationScriptParameter> toPersist) {
        // A null or empty list is returned as given, without touching the repository; otherwise
        // the entities returned by saveAll are returned.
        return toPersist != null && !toPersist.isEmpty() ? parameterRepository.saveAll(toPersist) : toPersist;
    }
}
