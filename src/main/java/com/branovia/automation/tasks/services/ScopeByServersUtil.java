package com.branovia.automation.tasks.services;

import com.branovia.model.AppUser;
import com.branovia.queryengine.entities.JsonQuery;

public interface ScopeByServersUtil {

    /**
     * Returns a query narrowed to what the current user may see. The field names tell where the
     * endpoint and saved-filter limits apply.
     */
    JsonQuery scopeByServers(JsonQuery jsonQuery, String endpointIdFieldName, String savedFilterIdFieldName);

    JsonQuery scopeByServers(JsonQuery jsonQuery, String endpointIdFieldName, String savedFilterIdFieldName, String userFieldName);

    /**
     * With no user argument, the scope is built for the current user.
     */
    UserEndpointsScope getAllUserEndpointsScope();

    UserEndpointsScope getAllUserEndpointsScope(AppUser user);

    UserEndpointsScope getAllUserEndpointsScope(AppUser user, boolean skipAgentTypeEligibility);

    boolean isSGAdmin(AppUser user);
}
