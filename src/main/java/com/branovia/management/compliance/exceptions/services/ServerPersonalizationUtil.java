/*
 * Narrows a query to the endpoint servers the current user may see, unless the user holds the
 * global smart-group permission. personalize checks that permission through AuthorizationService.
 * When the permission is missing, personalizeByEndpoints asks EndpointServerService for server ids
 * using an empty filter and adds an "in" sub-query on the given field to the caller's query.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.utils.PersonalizationUtil;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.model.shared.Permission;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class ServerPersonalizationUtil implements PersonalizationUtil {

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Override
    public JsonQuery personalize(JsonQuery jsonQuery, String fieldName) {
        JsonQuery result = jsonQuery;

        // Holders of MANAGE_GLOBAL_SMART_GROUPS get the same query object back with no restriction
        // added.
        if (!authorizationService.hasPermission(Permission.MANAGE_GLOBAL_SMART_GROUPS)) {
            result = personalizeByEndpoints(jsonQuery, fieldName);
        }
        return result;
    }

    // Restricts the query to the readable servers; matches nothing when there are none
    private JsonQuery personalizeByEndpoints(JsonQuery jsonQuery, String serverFieldName) {
        JsonQuery result = JsonQuery.none();

        List<Long> allowedServerIds = endpointServerService.readIds(new JsonQuery(new Filter("{}")));

        if (!allowedServerIds.isEmpty()) {
            String permittedServersSubQuery = mongoStyleQueryUtil.in(serverFieldName, allowedServerIds.toArray(new Long[allowedServerIds.size()]));
            // The caller's filter is modified in place and that same instance is returned. For
            // example, with ids 3 and 7 the filter gains the one sub-query built by in(fieldName,
            // [3, 7]).
            jsonQuery.getFilter().addSubQueries(permittedServersSubQuery);
            result = jsonQuery;
        }

        return result;
    }
}
