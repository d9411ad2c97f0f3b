/*
 * Searches native agent installations inside a read-only transaction. The incoming JSON query is
 * first passed through the personalization utility, and the query engine then runs the returned
 * query against EndpointNativeAgent.
 */
package com.branovia.core.installations.services;

import com.branovia.core.authorization.utils.ServerAndToolPersonalizationUtil;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class NativeInstallationServiceImpl implements NativeInstallationService {

    @Autowired
    private ServerAndToolPersonalizationUtil personalizationUtil;
    @Autowired
    private QueryEngineService queryEngineService;
    
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<EndpointNativeAgent> search(JsonQuery query) {
        // The personalized query, not the caller's original, is the one that gets executed.
        final JsonQuery personalizedQuery = personalizationUtil.personalize(query);
        return queryEngineService.executeQuery(EndpointNativeAgent.class, personalizedQuery);
    }
}
