package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptExitCode;
import com.branovia.automation.tasks.entities.AutomationScriptParameter;

import java.util.List;

public interface AutomationScriptService {

    int countByName(String name);
    /**
     * includeDeleted decides whether deleted scripts are returned as well.
     */
    List<AutomationScript> readAll(boolean includeDeleted);
    /**
     * With validate false the entity is stored without validation.
     */
    AutomationScript create(AutomationScript entity, boolean validate);
    AutomationScript update(Long id, AutomationScript entity, boolean validate);
    AutomationScriptParameter readParameterByScriptIdAndName(Long scriptId, String name);
    AutomationScript read(Long id, boolean includeDeleted);
    AutomationScript delete(Long id);
    List<String> getCategories();
    /**
     * Rows are untyped Object arrays whose layout is set by the implementing query.
     */
    List<Object[]> readNumParameters();
    Integer readNumParametersById(Long id);
    AutomationScriptParameter readParameterById(Long id);
    AutomationScriptExitCode readExitCodeById(Long id);
    /**
     * Persists the list in one call and returns the persisted parameters.
     */
    List<AutomationScriptParameter> persistParameters(List<AutomationScriptParameter> parameters);
    AutomationScript update(AutomationScript entity, boolean validate);
    AutomationScript getByName(String name);
    List<AutomationScriptParameter> getScriptParameters(AutomationScript script);
}
