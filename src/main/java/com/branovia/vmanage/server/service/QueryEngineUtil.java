/*
 * Builds query-engine JsonQuery objects from a PageQuery and turns facet count maps into
 * ColumnFacet values. createJsonQueryWithOffsetLimitSortAndFacets first builds the base query
 * through createJsonQueryWithOffsetLimitAndSort, which copies the filter text and sub-filters,
 * parses the JSON sort string into SortFields, and sets limit and offset. It then adds one facet
 * for each requested column key.
 */
package com.branovia.vmanage.server.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.Facet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.entities.SortField;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class QueryEngineUtil {

    //Convert Map to column facet struct
    public static <T> ColumnFacet convertMapToFacets(String ColumnName, Map<T, Long> facets) {
        List<Facet> facetList = new ArrayList<>();
        for (Map.Entry<T, Long> entry: facets.entrySet()) {
            T key = entry.getKey();
            // A null key stays null and does not become the text "null"; counts are narrowed with
            // intValue, so a count above Integer.MAX_VALUE wraps to a negative number.
            facetList.add(new Facet(key == null ? null: String.valueOf(key), entry.getValue().intValue()));
        }

        return new ColumnFacet(ColumnName, facetList);
    }

    public static JsonQuery createJsonQueryWithOffsetLimitSortAndFacets(PageQuery<?> pageQuery) {
        JsonQuery jsonQueryWithOffsetLimitSortAndFacet = createJsonQueryWithOffsetLimitAndSort(pageQuery);
        List<String> columnKeysForFacets = pageQuery.getColumnKeysForFacets();
        // A null list of facet keys adds no facets, the same as an empty list.
        if (columnKeysForFacets != null) {
            for (String facetName : columnKeysForFacets) {
                jsonQueryWithOffsetLimitSortAndFacet.addFacets(facetName);
            }
        }
        return jsonQueryWithOffsetLimitSortAndFacet;
    }

    public static JsonQuery createJsonQueryWithOffsetLimitAndSort(PageQuery<?> pageQuery) {
        JSONQueryFilter filter = pageQuery.getJsonQueryFilter();
        String query = null;
        // Without a filter the query text stays null and the sub-filter array is empty; a null or
        // empty sub-filter list also gives an empty array, because CollectionUtils.isEmpty treats
        // both cases alike.
        List<String> subQueries = Collections.emptyList();
        if (filter != null) {
            query = filter.getJsonFilter();
            if (!CollectionUtils.isEmpty(filter.getJsonSubFilters())) {
                subQueries = filter.getJsonSubFilters();
            }
        }
        return new JsonQuery(new Filter(query, subQueries.toArray(new String[subQueries.size()])))
                .setSortFields(getSortFields(pageQuery.getJsonSort()))
                .setLimit(pageQuery.getLimit()).setOffset(pageQuery.getOffset());
    }

    /**
     * The sort string is a JSON object whose field names are columns and whose values are
     * direction names, read in the object's field order; each value must match a SortDirection
     * constant name exactly, or valueOf throws IllegalArgumentException.
     */
    private static List<SortField> getSortFields(String jsonSort) {
        List<SortField> sortFieldList = new ArrayList<>();
        if (jsonSort == null) {
            return sortFieldList;
        }
        JsonNode jsonNode = toJsonTree(jsonSort);
        Iterator<String> fieldNames = jsonNode.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldToSort = fieldNames.next();
            SortField sortField = getSortField(jsonNode, fieldToSort);
            sortFieldList.add(sortField);
        }
        return sortFieldList;
    }

    /**
     * JsonProcessingException is a subclass of IOException, so it must be caught first; parse
     * errors become IllegalArgumentException carrying the input, and other read errors become
     * RuntimeException.
     */
    private static JsonNode toJsonTree(String jsonQuery) {
        try {
            return new ObjectMapper().readTree(jsonQuery);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON query is invalid: " + jsonQuery, e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to readAll JSON query: " + jsonQuery, e);
        }
    }

    private static SortField getSortField(JsonNode jsonNode, String fieldToSort) {
        // get cannot return null here, because the name came from this node's own field names.
        JsonNode directionNode = jsonNode.get(fieldToSort);
        String direction = directionNode.asText();
        return new SortField(fieldToSort, SortDirection.valueOf(direction));
    }
}
