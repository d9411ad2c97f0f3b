/*
 * Service contract for automation scripts: lookup by id or name, create, update and delete, plus
 * reads of their parameters, exit codes and categories. The lazy flag on the read calls controls
 * whether parameter and exit code collections are filled in. The shouldLog flag appears on both
 * create and the entity-based update.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;

import java.util.List;

public interface AutomationScriptService {

    int countByName(String name);
    /**
     * lazy leaves the parameters and exit codes of the scripts unloaded.
     */
    List<AutomationScript> readAll(boolean lazy);
    /**
     * With shouldLog false no audit entry is written.
     */
    AutomationScript create(AutomationScript automationScript, boolean shouldLog);
    AutomationScript update(Long id, AutomationScript input, boolean skipArrays);
    AutomationScriptParameter readParameterByScriptIdAndName(Long scriptId, String name);
    AutomationScript read(Long id, boolean lazy);
    AutomationScript delete(Long id);
    List<String> getCategories();
    List<Object[]> readNumParameters();
    Integer readNumParametersById(Long id);
    AutomationScriptParameter readParameterById(Long id);
    AutomationScriptExitCode readExitCodeById(Long id);
    List<AutomationScriptParameter> persistParameters(List<AutomationScriptParameter> parameters);
    /**
     * A second update overload that takes the whole entity instead of an id plus input.
     */
    AutomationScript update(AutomationScript script, boolean shouldLog);
    AutomationScript getByName(String name);
    List<AutomationScriptParameter> getScriptParameters(AutomationScript script);
}
