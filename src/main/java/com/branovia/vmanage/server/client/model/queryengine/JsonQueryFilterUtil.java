/*
 * Converts between the client's JSONQueryFilter and the query engine's Filter, and builds filters
 * that match one field against a set of values. Either toFilter direction returns null for null
 * input and copies the main query and the sub-queries.
 */
package com.branovia.vmanage.server.client.model.queryengine;

import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsonQueryFilterUtil {

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    public JSONQueryFilter createJsonQueryFilterByField(String fieldName, String... values) {
        // The Mongo-style query built by mongoStyleQueryUtil.in becomes the main filter; no
        // sub-filters are set.
        return createJsonQueryFilter(mongoStyleQueryUtil.in(fieldName, values));
    }

    public JSONQueryFilter createJsonQueryFilterByField(String fieldName, Long... values) {
        return createJsonQueryFilter(mongoStyleQueryUtil.in(fieldName, values));
    }

    public JSONQueryFilter createJsonQueryFilter(String query) {
        JSONQueryFilter jsonQueryFilter = new JSONQueryFilter();
        jsonQueryFilter.setJsonFilter(query);
        return jsonQueryFilter;
    }

    public Filter toFilter(JSONQueryFilter filterQuery) {
        Filter filter = null;
        if (filterQuery != null) {
            filter = new Filter(filterQuery.getJsonFilter());
            // A null or empty sub-filter list is skipped, so the Filter only gets sub-queries when
            // there is at least one.
            if (!CollectionUtils.isEmpty(filterQuery.getJsonSubFilters())) {
                filter.addSubQueries(filterQuery.getJsonSubFilters().toArray(new String[0]));
            }
        }
        return filter;
    }

    public JSONQueryFilter toFilter(Filter filter) {
        JSONQueryFilter queryFilter = null;
        if (filter != null) {
            // setJsonFilter returns the filter itself, which allows this chained form.
            queryFilter = new JSONQueryFilter().setJsonFilter(filter.getQuery());
            // In this direction the sub-queries are always set, whatever getSubQueries returns.
            queryFilter.setJsonSubFilters(filter.getSubQueries());
        }
        return queryFilter;
    }

}
