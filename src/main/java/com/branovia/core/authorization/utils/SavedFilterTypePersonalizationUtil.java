/*
 * Adds a sub-query to a saved-filter query, chosen by the logged-in user's rights: holders of
 * MANAGE_GLOBAL_SMART_GROUPS get filters of GLOBAL type, and everyone else gets only PRIVATE
 * filters they created themselves.
 */
package com.branovia.core.authorization.utils;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.Permission;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SavedFilterTypePersonalizationUtil {

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    public JsonQuery personalize(final JsonQuery jsonQuery) {
        // Validate throws IllegalArgumentException on a null query before anything is read from
        // it.
        Validate.notNull(jsonQuery, "Query cannot be null");

        String finalFilter;

        if (authorizationService.hasPermission(Permission.MANAGE_GLOBAL_SMART_GROUPS)) {
            finalFilter = mongoStyleQueryUtil.equalsTo("type", SavedFilterType.GLOBAL.name());
        } else {
            String isExplicit = mongoStyleQueryUtil.equalsTo("type", SavedFilterType.PRIVATE.name());
            String isByCurrUser = mongoStyleQueryUtil.eq("creatorId", authorizationService.readLoggedInUser().getId());
            finalFilter = mongoStyleQueryUtil.and(isExplicit, isByCurrUser);
        }
        // Changes the passed query's filter in place and returns the same instance.
        jsonQuery.getFilter().addSubQueries(finalFilter);
        return jsonQuery;
    }


}
