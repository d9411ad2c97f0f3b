package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationScriptFile;

public interface AutomationScriptFileService {
    AutomationScriptFile read(Long fileId);

    AutomationScriptFile create(String name, String content);

    /**
     * The removed file is returned.
     */
    AutomationScriptFile delete(Long id);

    /**
     * Replaces content by id; the other overload takes a whole entity.
     */
    AutomationScriptFile update(Long id, String content);

    AutomationScriptFile update(AutomationScriptFile file);
}
