/*
 * Contract for creating, reading, updating, deleting and searching Backend entities, referring to
 * the endpoint server and plugin by id.
 */
package com.branovia.core.backends.services;

import com.branovia.core.backends.entities.Backend;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.List;

public interface BackendService {
    /**
     * Arguments come in as a plain String, unlike the SecureString the entity stores.
     */
    Backend create(String name, Long endpointServerId, Long pluginId, String arguments);

    Backend readById(Long backendId);

    List<Backend> readByIds(Long... backendIds);

    Backend readByName(String name);

    void update(Long backendId, String name, Long endpointServerId, Long pluginId, String arguments);

    void delete(Long backendId);

    SearchResult<Backend> search(JsonQuery jsonQuery);
}
