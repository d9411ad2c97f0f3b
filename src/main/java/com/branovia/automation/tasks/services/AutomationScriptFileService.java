package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationScriptFile;

public interface AutomationScriptFileService {
    AutomationScriptFile read(Long fileId);

    AutomationScriptFile create(String fileName, String filePath);

    /**
     * The removed file is returned.
     */
    AutomationScriptFile delete(Long id);

    /**
     * Replaces the file name by id; the other overload takes a whole entity.
     */
    AutomationScriptFile update(Long id, String fileName);

    AutomationScriptFile update(AutomationScriptFile file);
}
