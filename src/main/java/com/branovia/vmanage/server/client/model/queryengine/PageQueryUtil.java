/*
 * Builds PageQuery objects that fetch every entity, or every entity whose field matches given
 * values. It also translates a PageQuery into the query engine's JsonQuery. Translation converts
 * the filter through JsonQueryFilterUtil, parses the sort JSON with Jackson into SortField
 * objects, and copies limit and offset.
 */
package com.branovia.vmanage.server.client.model.queryengine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.entities.SortField;
import com.branovia.vmanage.server.client.model.CBaseEntity;
import com.branovia.vmanage.server.client.model.PageQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageQueryUtil {

    @Autowired
    private JsonQueryFilterUtil jsonQueryFilterUtil;

    @Autowired
    private ObjectMapper objectMapper;

    public <T extends CBaseEntity> PageQuery<T> createPageQueryForAll() {
        PageQuery<T> pageQuery = new PageQuery<>();
        // Here "all" means at most 100000 rows starting from the first one; anything beyond that
        // is not returned by a single query.
        pageQuery.setLimit(100000);
        pageQuery.setOffset(0);
        // The empty JSON object {} is a Mongo-style query with no conditions.
        pageQuery.setJsonQueryFilter(jsonQueryFilterUtil.createJsonQueryFilter("{}"));
        return pageQuery;
    }

    public <T extends CBaseEntity> PageQuery<T> createPageQueryForAllByField(String fieldName, String... values) {
        PageQuery<T> pageQuery = createPageQueryForAll();
        // Only the filter is replaced; the limit and offset set by createPageQueryForAll stay in
        // place.
        pageQuery.setJsonQueryFilter(jsonQueryFilterUtil.createJsonQueryFilterByField(fieldName, values));
        return pageQuery;
    }

    public <T extends CBaseEntity> PageQuery<T> createPageQueryForAllByField(String fieldName, Long... values) {
        PageQuery<T> pageQuery = createPageQueryForAll();
        pageQuery.setJsonQueryFilter(jsonQueryFilterUtil.createJsonQueryFilterByField(fieldName, values));
        return pageQuery;
    }

    public JsonQuery toJsonQuery(PageQuery<?> pageQuery) {
        // A null JSONQueryFilter becomes a null Filter, which is passed as is to the JsonQuery
        // constructor.
        JsonQuery jsonQueryForEntities = new JsonQuery(jsonQueryFilterUtil.toFilter(pageQuery.getJsonQueryFilter()));
        List<SortField> sortFields = getSortFields(pageQuery.getJsonSort());
        jsonQueryForEntities.setSortFields(sortFields);
        jsonQueryForEntities.setLimit(pageQuery.getLimit());
        jsonQueryForEntities.setOffset(pageQuery.getOffset());
        return jsonQueryForEntities;
    }

    /**
     * The sort string must be a JSON object that maps field names to SortDirection constant names.
     * Each key becomes one SortField, in the order Jackson reads the keys. A null sort gives an
     * empty list.
     */
    private List<SortField> getSortFields(String jsonSort) {
        List<SortField> sortFieldList = new ArrayList<>();
        if (jsonSort != null) {
            JsonNode jsonNode = toJsonTree(jsonSort);
            // For a JSON value that is not an object, such as an array, fieldNames() yields
            // nothing, so no sort fields are produced.
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldToSort = fieldNames.next();
                SortField sortField = getSortField(jsonNode, fieldToSort);
                sortFieldList.add(sortField);
            }
        }
        return sortFieldList;
    }

    private SortField getSortField(JsonNode jsonNode, String fieldToSort) {
        JsonNode directionNode = jsonNode.get(fieldToSort);
        // asText returns the text form of any value, and valueOf then requires an exact,
        // case-sensitive constant name; anything else throws IllegalArgumentException.
        String direction = directionNode.asText();
        return new SortField(fieldToSort, SortDirection.valueOf(direction));
    }

    private JsonNode toJsonTree(String jsonQuery) {
        try {
            return objectMapper.readTree(jsonQuery);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON query is invalid: " + jsonQuery, e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read JSON query: " + jsonQuery, e);
        }
    }
}
