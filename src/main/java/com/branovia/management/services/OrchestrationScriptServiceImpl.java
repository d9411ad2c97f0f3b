package com.branovia.management.services;

import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.repositories.OrchestrationScriptRepository;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default implementation of {@link com.branovia.management.services.OrchestrationScriptService}.
 */
@Service
public final class OrchestrationScriptServiceImpl implements OrchestrationScriptService {

    @Autowired
    private OrchestrationScriptRepository repository;

    /**
     * Reads {@link OrchestrationScript} with specified identifier.
     *
     * @param id unique identifier of {@link OrchestrationScript}
     * @return found {@link OrchestrationScript} object or {@code null}
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public OrchestrationScript read(Long id) {
        OrchestrationScript result = null;
        if (id != null) {
            result = repository.findById(id).orElse(null);
        }

        return result;
    }

    /**
     * Creates new {@link OrchestrationScript} and saves it in db.
     *
     * @param name     name of the orchestration script
     * @param fileName name of the file to which orchestration script's content will be exported
     * @param content  content of {@link OrchestrationScript}
     * @return persisted {@link OrchestrationScript}.
     */
    @Override
    @PermitAll
    @Transactional
    public OrchestrationScript create(String name, String fileName, String content) {
        OrchestrationScript orchestrationScript = new OrchestrationScript();
        orchestrationScript.setName(name);
        orchestrationScript.setFileName(fileName);
        orchestrationScript.setContent(content);

        return repository.save(orchestrationScript);
    }

    /**
     * Updates the {@link OrchestrationScript} with specified {@code id} with the given {@code name},
     * {@code fileName} and {@code content}.
     *
     * @param name     name of the orchestration script
     * @param fileName name of the file to which orchestration script's content will be exported
     * @param content  content of {@link OrchestrationScript}
     * @return persisted updated {@link OrchestrationScript}.
     */
    @Override
    @PermitAll
    @Transactional
    public OrchestrationScript update(Long id, String name, String fileName, String content) {
        OrchestrationScript orchestrationScript = read(id);
        if (orchestrationScript == null) {
            throw new IllegalArgumentException("Orchestration script not found: " + id);
        }
        orchestrationScript.setName(name);
        orchestrationScript.setFileName(fileName);
        orchestrationScript.setContent(content);

        return repository.save(orchestrationScript);
    }


    /**
     * Deletes {@link OrchestrationScript} with specified identifier.
     *
     * @param id unique identifier of {@link OrchestrationScript}
     * @return the deleted {@link OrchestrationScript}, or {@code null} if {@code id} is {@code null}
     */
    @Override
    @PermitAll
    @Transactional
    public OrchestrationScript delete(Long id) {
        OrchestrationScript orchestrationScript = null;
        if (id != null) {
            orchestrationScript = read(id);
            repository.deleteById(id);
        }
        return orchestrationScript;
    }
}
