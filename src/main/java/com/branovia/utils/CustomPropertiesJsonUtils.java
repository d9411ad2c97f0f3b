/*
 * Converts custom properties between JSON object strings and string maps using the injected
 * Jackson mapper. toPropertiesString parses the JSON with toMap and renders it as a readable
 * key=value summary. Null input is treated as an empty map in both directions.
 */
package com.branovia.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper methods for converting custom properties between JSON strings and maps.
 *
 */
@Component
public class CustomPropertiesJsonUtils {

    @Autowired
    private ObjectMapper mapper;

    public Map<String, String> toMap(String jsonStr) {
        // A null string gives an empty mutable map.
        Map<String, String> map = new HashMap<>();
        if (jsonStr != null) {
            try {
                map = mapper.readValue(jsonStr, new TypeReference<HashMap<String, String>>(){});
            } catch (Exception e) {
                // Any parse failure is rethrown unchecked, with the offending JSON in the message.
                throw new RuntimeException("Failed to read JSON string: " + jsonStr, e);
            }
        }
        return map;
    }

    public String mapToJsonString(Map<String, String> propertiesMap) {
        if (propertiesMap == null) {
            // A null map is serialized as an empty JSON object, "{}".
            propertiesMap = new HashMap<>();
        }
        try {
            return mapper.writeValueAsString(propertiesMap);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create JSON string from map", e);
        }
    }

    public String toPropertiesString(String propertiesJson) {
        Map<String, String> propMap = toMap(propertiesJson);
        StringBuilder ans;
        if (propMap.size() > 0) {
            ans= new StringBuilder("Custom properties: ");

            Set<Map.Entry<String, String>> propEntries = propMap.entrySet();
            for(Map.Entry<String, String> entry : propEntries) {
                // For example, {"a":"1"} renders as "Custom properties: a=1;". Pair order follows
                // HashMap iteration, not the order in the JSON.
                ans.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
        } else {
            // Also used for null input, since toMap returns an empty map in that case.
            ans = new StringBuilder("No custom properties");
        }

        return ans.toString();
    }
}
