/*
 * Rewrites a page request's sort and its JSON query filters when compliance is "overall". In that
 * case missing-patch counts use the limited column, and MISSING status conditions also match
 * IGNORED_MISSING. convert chooses the path and stores the resulting query and subquery in fields,
 * which the getters then return. Call convert first, because before that both getters return null.
 * Each query is parsed into nested maps, altered under the endpointUpdateStatus and patchStatus
 * keys, and written back as JSON.
 */
package com.branovia.pg.patchlimit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.utils.MapUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class OverallComplianceConverter {

    private String query;
    private String subQuery;

    /**
     * Updated query for the relevant dto in place.
     *
     * @param compliance "Compliance" value.
     * @param pageRequest pageRequest DTO instance to be updated in place if relevant.
     * @param query Page query
     * @param subQuery subQuery
     * @return true if conversion was done.
     */
    public boolean convert(String compliance, PageRequestDto pageRequest, String query, String subQuery) {
        // The match ignores case, so "Overall" also counts; a null compliance throws
        // NullPointerException here.
        boolean overallCompliance = compliance.equalsIgnoreCase("overall");
        if (overallCompliance) {
            // sort by replacing the notInstalledCount
            if (pageRequest != null) {
                String sort = pageRequest.getSortAsString();
                if (sort != null && !sort.isEmpty()) {
                    // replaceAll works on substrings, so any sort text that contains
                    // notInstalledCount is renamed, including longer field names.
                    pageRequest.setSort(sort.replaceAll("notInstalledCount", "notInstalledLimitedCount"));
                }
            }
            this.query = convertQueryToOverallCompliance(query);
            this.subQuery = convertQueryToOverallCompliance(subQuery);
        }
        else {
            // Any other compliance value passes both queries through unchanged and leaves the sort
            // as it was.
            this.query = query;
            this.subQuery = subQuery;
        }

        return overallCompliance;
    }

    public String convertQueryToOverallCompliance(String query) {
        // A null or empty query is returned as it is, before JSON parsing would fail on it.
        if ((query == null) || query.isEmpty()) {
            return query;
        }
        // Only the quoted token is replaced, so a field such as "notInstalledCountX" is left
        // alone, unlike the sort rewrite in convert.
        query = query.replaceAll("\"notInstalledCount\"", "\"notInstalledLimitedCount\"");
        query = alterUpdateStatuses(query);
        return query;
    }

    public String getQuery() {
        return query;
    }

    public String getSubQuery() {
        return subQuery;
    }

    static String alterUpdateStatuses(String query) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> tree;
        try {
            // The query must be a JSON object; an array or malformed text raises an IOException,
            // which is rethrown unchecked below.
            tree = objectMapper.readValue(query, Map.class);
            String[] keys = {"endpointUpdateStatus", "patchStatus"};
            for (String key : keys) {
                processStatusForKey(key, tree);
            }
            return objectMapper.writeValueAsString(tree);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For each map that MapUtil.findMapsWithKey returns for the key, widens a MISSING condition so
     * that it also covers IGNORED_MISSING; other values are left as they are.
     */
    private static void processStatusForKey(String key, Map<String, Object> tree) {
        List<Map<String, Object>> statuses = MapUtil.findMapsWithKey(tree, key, new LinkedList<>());
        for (Map<String, Object> statusMap : statuses) {
            Object statusValue = statusMap.get(key);
            String missingStatus = EndpointUpdateStatus.MISSING.name();
            String ignorsMissingStatus = EndpointUpdateStatus.IGNORED_MISSING.name();
            if (statusValue instanceof String) {
                if(Objects.equals(statusValue, missingStatus)) {
                    // A bare "MISSING" value becomes {"$in": ["MISSING", "IGNORED_MISSING"]}.
                    statusMap.put(key, new TreeMap() {{
                        put("$in", Arrays.asList(statusValue, ignorsMissingStatus));
                    }});
                }
            } else {
                Map<String, Object> mapValue = (Map) statusValue;
                Object condition = mapValue.get("$in");
                if (condition != null) {
                    List<String> conditionList = (List<String>) condition;
                    // The $in list is changed in place by appending IGNORED_MISSING, so
                    // ["MISSING"] becomes ["MISSING", "IGNORED_MISSING"].
                    if (conditionList.contains(missingStatus)) {
                        conditionList.add(ignorsMissingStatus);
                    }
                }
                condition = mapValue.get("$eq");
                // $ne is examined only when $eq is absent.
                if (condition == null) {
                    condition = mapValue.get("$ne");
                }
                if (condition != null) {
                    String conditionText = (String) condition;
                    if (conditionText.equals(missingStatus)) {
                        // $eq keeps its meaning as $in, while $ne becomes $nin, so {"$ne":
                        // "MISSING"} turns into {"$nin": ["MISSING", "IGNORED_MISSING"]}; the new
                        // map replaces the whole operator map.
                        String listOperator = mapValue.get("$eq") == null ? "$nin" : "$in";
                        statusMap.put(key, new TreeMap() {{
                            put(listOperator, Arrays.asList(conditionText, ignorsMissingStatus));
                        }});
                        mapValue.remove("$eq");
                    }
                }
            }
        }
    }
}
