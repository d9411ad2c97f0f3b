/*
 * Rewrites a JSON query string so that filters on a tool's numeric id become filters on its quoted
 * name. It makes three passes: {"$eq": id}, {"$in": [ids]}, then a bare id. Each pass parses the
 * current text with Jackson to collect ids and looks each id up through ToolService. It then swaps
 * the matching substrings with String.replace, so each later pass sees the earlier rewrites.
 */
package com.branovia.core.agents.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.agents.entities.Tool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToolIdToToolNameConverter {

    @Autowired
    private ToolService toolService;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Malformed JSON makes readTree throw IOException out of here. Keys are matched as text, so a
     * replace only hits compact text such as "managementToolId":{"$eq":5}.
     */
    public String replaceToolIdToToolName(String query) throws IOException {
        String managementToolName = "managementToolName";
        String managementToolId = "managementToolId";

        query = replacePatternWithEq(query, managementToolId, managementToolName);
        query = replacePatternWithIn(query, managementToolId, managementToolName);
        query = replacePatternWithoutEq(query, managementToolId, managementToolName);

        return query;
    }

    private String replacePatternWithEq(String query, String managementToolId, String managementToolName) throws IOException {
        String toolNamePattern = "\"" + managementToolName + "\":{\"$eq\":";
        String toolIdPattern = "\"" + managementToolId + "\":{\"$eq\":";

        JsonNode jsonNode = objectMapper.readTree(query);
        List<Long> toolIds = new ArrayList<>();

        // Only this call reaches a field held directly by the root, because the loop below looks
        // inside each child value. An id found both ways is looked up twice, but the second
        // replace has nothing left to change.
        parseSingleValue(managementToolId, jsonNode, toolIds);

        for (JsonNode node : jsonNode) {
            List<JsonNode> values = node.findValues(managementToolId);
            for (JsonNode value : values) {
                // A bare int value has no $eq inside and adds nothing; only an {"$eq":n} object
                // yields n.
                parseSingleValue("$eq", value, toolIds);
            }
        }

        for (Long toolId : toolIds) {
            String toolName = getToolName(toolId);
            if (StringUtils.isEmpty(toolName)) {
                continue;
            }

            // If 5 names agentA, "managementToolId":{"$eq":5} becomes
            // "managementToolName":{"$eq":"agentA"}, and every copy of it is changed.
            query = query.replace(toolIdPattern + toolId + "}", toolNamePattern + toolName + "}");
        }

        return query;
    }

    private String replacePatternWithIn(String query, String managementToolId, String managementToolName) throws IOException {
        String toolNamePattern = "\"" + managementToolName + "\":{\"$in\":";
        String toolIdPattern = "\"" + managementToolId + "\":{\"$in\":";

        JsonNode jsonNode = objectMapper.readTree(query);
        List<Long> toolIds = new ArrayList<>();
        String toolIdsStr = "";

        for (JsonNode node : jsonNode) {
            List<JsonNode> values = node.findValues(managementToolId);
            for (JsonNode value : values) {
                JsonNode idsArray = value.findValue("$in");
                if (idsArray != null && idsArray.isArray()) {
                    // Holds the text of the current $in array; the replace below targets only
                    // that array's text.
                    toolIdsStr = idsArray.toString();
                    for (JsonNode jsonNode1 : idsArray) {
                        toolIds.add(jsonNode1.asLong());
                    }

                    List<String> toolNames = new ArrayList<>();
                    for (Long toolId : toolIds) {
                        String toolName = getToolName(toolId);
                        if (!StringUtils.isEmpty(toolName)) {
                            toolNames.add(toolName);
                        }
                    }
                    // Clearing keeps one array's ids out of the next array's lookups.
                    toolIds.clear();

                    // Unknown ids are dropped: for [3,7] with only 3 known, the filter becomes
                    // {"$in":["agentA"]}. If no id is known, the text stays as it was.
                    if (!toolNames.isEmpty()) {
                        query = query.replace(toolIdPattern + toolIdsStr + "}", toolNamePattern + "[" + StringUtils.join(toolNames, ",") + "]}");
                    }
                }
            }
        }

        return query;
    }

    private String replacePatternWithoutEq(String query, String managementToolId, String managementToolName) throws IOException {
        JsonNode jsonNode = objectMapper.readTree(query);
        List<Long> toolIds = new ArrayList<>();

        parseSingleValue(managementToolId, jsonNode, toolIds);

        for (JsonNode node : jsonNode) {
            List<JsonNode> values = node.findValues(managementToolId);
            for (JsonNode value : values) {
                toolIds.add(value.asLong());
            }
        }

        for (Long toolId : toolIds) {
            String toolName = getToolName(toolId);
            if (StringUtils.isEmpty(toolName)) {
                continue;
            }

            // This matches only where the id is directly followed by }, so {"managementToolId":5}
            // becomes {"managementToolName":"agentA"}.
            query = query.replace("\"" + managementToolId + "\":" + toolId + "}", "\"" + managementToolName + "\":" + toolName + "}");
        }

        return query;
    }

    private String getToolName(Long toolId) {
        String toolName = "";

        try {
            Tool tool = toolService.readByIdAndVerifyExistence(toolId);
            // Quotes make the name land in the JSON text as a string; the empty result on failure
            // tells callers to skip that id.
            toolName = "\"" + tool.getName() + "\"";
        } catch (EntityNotFoundException e) {
            // unknown tool id: an empty name is returned
        }

        return toolName;
    }

    private void parseSingleValue(String value, JsonNode jsonNode, List<Long> toolIds) {
        JsonNode singleValue = jsonNode.findValue(value);
        if (singleValue != null) {
            // Only int nodes count. Any other value is searched again for a nested $eq, so
            // {"$eq":5} yields 5, and a value with neither adds nothing.
            if (singleValue.isInt()) {
                toolIds.add(singleValue.asLong());
            } else {
                parseSingleValue("$eq", singleValue, toolIds);
            }
        }
    }
}
