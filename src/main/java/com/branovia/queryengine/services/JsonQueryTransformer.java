/*
 * Spring component that applies an entity's registered query transformation to a JsonQuery in
 * place. It looks up the EntitySearchDefinition for the class through the injected ModelSearchDef
 * and passes the filter's main query through transformQuery. It swaps in a new Filter only when
 * the text changed.
 */
package com.branovia.queryengine.services;

import com.branovia.queryengine.ModelSearchDef;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsonQueryTransformer {

    @Autowired
    private ModelSearchDef modelSearchDef;

    /**
     * Launching registered transformations in EntitySearchDef
     * @param jsonQuery
     */
    public <Entity> void transform(Class<Entity> entityClass, JsonQuery jsonQuery) {
        // The JsonQuery.none() sentinel carries nothing to transform, so it is left untouched.
        if(JsonQuery.none().equals(jsonQuery)) {
            return;
        }

        EntitySearchDefinition<Entity> entitySearchDefinition =
                modelSearchDef.getEntitySearchDefinition(entityClass);
        // Entities without a registered definition keep their query as is.
        if(entitySearchDefinition != null) {
            Filter filter = jsonQuery.getFilter();
            String query = filter.getQuery();
            String transformedQuery = entitySearchDefinition.transformQuery(query);
            // An identical result, as from the default transformQuery, skips the write. Otherwise
            // the new Filter carries over the original sub-queries.
            if(!query.equals(transformedQuery)) {
                jsonQuery.setQuery(new Filter(transformedQuery, filter.getSubQueries().toArray(new String[]{})));
            }
        }
    }
}
