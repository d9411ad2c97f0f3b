/*
 * Adds a standard computer-search filter to a JSON query: records not marked deleted, and
 * optionally only managed ones.
 */
package com.branovia.utils;

import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MongoStyleCommonQueries {

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    public void buildSearchComputersQuery(JsonQuery jsonQuery, final boolean includeManagedOnly) {
        // Throws with this message on a null query, before any filter is touched.
        Validate.notNull(jsonQuery, "Query object cannot be empty");
        final String notDeleted = mongoStyleQueryUtil.rawEqualsTo("deleted", false);
        if(includeManagedOnly) {
            final String managed = mongoStyleQueryUtil.equalsTo("managedBy", ComputerManagement.MANAGED.name());
            // Both conditions are combined into one sub-query, so the filter gains a single entry
            // in either branch.
            jsonQuery.getFilter().addSubQueries(mongoStyleQueryUtil.and(notDeleted, managed));
        } else {
            jsonQuery.getFilter().addSubQueries(notDeleted);
        }
    }
}
