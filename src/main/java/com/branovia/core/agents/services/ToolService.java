package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.ToolType;
import com.branovia.core.agents.entities.Vai;
import com.branovia.model.shared.MachineId;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The VerifyExistence reads throw EntityNotFoundException; ToolIdToToolNameConverter catches it to
 * treat an id as unknown.
 */
public interface ToolService {

    /**
     * Read name-to-id mapping
     */
    Map<String, Long> nameToIdMapping();

    SearchResult<Tool> search(JsonQuery query);

    List<String> readNames();

    /**
     * Delete VAI and its relations.
     */
    void deleteVai(Vai vai);

    void delete(long toolId);

    /**
     * Calls validation of Tool existence
     *
     * @param id
     * @return to be read object
     * @throws EntityNotFoundException validation failed
     */
    Tool readByIdAndVerifyExistence(Long id);

    /**
     * Calls validation of Tool existence
     *
     * @param name
     * @return to be read object
     * @throws EntityNotFoundException validation failed
     */
    Tool readByNameAndVerifyExistence(String name);

    /**
     * Calls validation of Tool existence but without permission validation
     *
     * @param name
     * @return to be read object
     * @throws EntityNotFoundException validation failed
     */
    Tool readByNameAndVerifyExistenceNotSecured(String name);

    /**
     * Stream-based counterpart of createOrAddWithoutFileExistenceValidation, which takes a File
     * instead.
     */
    Tool createOrAdd(String fileName, InputStream fileStream);

    /**
     * Create tool and vai without validation existence of file
     *
     * @param fileName
     * @param file
     */
    Tool createOrAddWithoutFileExistenceValidation(String fileName, File file);

    List<Long> updateRulesPriorities(Long toolId, List<Long> ids, List<Long> newPriorities);

    void addNativeToolIfNotExists(String name, String version, MachineId machineId);

    void removeNativeAgentToolIfNotUsedByOthers(String toolName);

    /**
     * Declares no EntityNotFoundException, unlike the VerifyExistence reads above.
     */
    Tool readByName(String toolName);

    List<Tool> readAll();

    List<Tool> readByType(ToolType toolType);
}
