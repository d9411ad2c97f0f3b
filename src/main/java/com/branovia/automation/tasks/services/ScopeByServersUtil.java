package com.branovia.automation.tasks.services;

import com.branovia.model.AppUser;
import com.branovia.queryengine.entities.JsonQuery;

public interface ScopeByServersUtil {

    /**
     * Returns a query narrowed to what the current user may see. savedFilterQry is the saved
     * filter to apply and serverIdentificationField the field the server ids are matched on.
     */
    JsonQuery scopeByServers(JsonQuery query, String savedFilterQry, String serverIdentificationField);

    JsonQuery scopeByServers(JsonQuery query, String savedFilterQry, String serverIdentificationField, String projection);

    /**
     * With no user argument, the scope is built for the current user.
     */
    UserEndpointsScope getAllUserEndpointsScope();

    UserEndpointsScope getAllUserEndpointsScope(AppUser user);

    UserEndpointsScope getAllUserEndpointsScope(AppUser user, boolean fetchEndpoints);

    boolean isSGAdmin(AppUser user);
}
