/*
 * Rewrites a JSON-style query string so that one field is limited to an $in list of tool names,
 * but only when the configured product type is "JetPatch"; otherwise the query is returned
 * unchanged. changeQuery picks the names from the type argument and the native agent service.
 * valueStart then finds where the field's value begins and valueEnd finds where it stops, and the
 * new $in object is spliced over that span. Both helpers scan raw text rather than parsing the
 * JSON.
 */
package com.branovia.utils;

import com.branovia.core.agents.entities.ToolType;
import com.branovia.management.agents.discovery.services.EndpointNativeAgentService;
import com.branovia.properties.BranoviaProperties;

import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PolicyAndToolsQueryByProductType {

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private EndpointNativeAgentService nativeAgentService;

    /**
     * Holds the query, rewritten or not, and whether a rewrite happened; changeNeeded is false
     * only on the product-type early return.
     */
    public static class Result{
        public final String query;
        public final boolean changeNeeded;

        public Result(String query, boolean changeNeeded) {
            this.query = query;
            this.changeNeeded = changeNeeded;
        }
    }

    public Result changeQuery(String orig, String searchDef, String type){
        if (!"JetPatch".equals(branoviaProperties.getProductType())){
            return new Result(orig, false);
        }

        String toolNames;
        if (type != null) {
            // An unknown type name throws IllegalArgumentException here.
            ToolType toolType = ToolType.valueOf(type);
            if (toolType == ToolType.MANAGED) {
                toolNames = "\"" + "vlink" + "\"";
            } else {
                // The names are joined with "," and wrapped in outer quotes, so names a and b
                // become "a","b"; an empty list yields one empty string inside $in.
                toolNames = "\"" + String.join("\",\"", nativeAgentService.getAgentNames()) + "\"";
            }
        } else {
            // A null type matches vlink plus every native agent name.
            toolNames = "\"" + Stream.of(Stream.of("vlink"), nativeAgentService.getAgentNames().stream())
                    .flatMap(Function.identity())
                    .collect(Collectors.joining("\",\"")) + "\"";
        }
        // searchDef is wrapped in quotes so that only a quoted key matches.
        int managementToolNameInd = valueStart(orig, "\"" + searchDef + "\"");
        if (managementToolNameInd < 0 ) {
            // With no existing condition, the original filter is wrapped in an $and. For example,
            // searchDef "tool" with empty orig and a MANAGED type gives
            // {"$and":[{"tool":{"$in":["vlink"]}}]}.
            orig =  "{\"$and\":[{\"" + searchDef + "\":{\"$in\":["+ toolNames +"]}}" +
                    (orig.isEmpty() ? "" : "," + orig ) + "]}";
        } else {
            // replace the whole existing value of the field
            int endInd = valueEnd(orig, managementToolNameInd);
            // Keeps the text up to the field's value, then reattaches everything after that value.
            orig = orig.substring(0, managementToolNameInd) + "{\"$in\":["+ toolNames +"]}" +
                    orig.substring(endInd);
        }
        return new Result(orig, true);
    }

    private static int valueStart(String s, String key) {
        // Each occurrence of the key is tried in turn, and one not followed by a colon, such as
        // the same text used as a value, is skipped.
        for (int ind = s.indexOf(key); ind >= 0; ind = s.indexOf(key, ind + 1)) {
            int i = ind + key.length();
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            if (i < s.length() && s.charAt(i) == ':') {
                i++;
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
                return i;
            }
        }
        return -1;
    }

    private static int valueEnd(String s, int start) {
        // depth counts open braces and brackets. For {"$in":[1]},x the closing brace takes depth
        // from 1 to 0 and the index just past it is returned.
        int depth = 0;
        for (int j = start; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '"') {
                for (j++; j < s.length() && s.charAt(j) != '"'; j++) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // string.
                    if (s.charAt(j) == '\\') j++;
                }
                if (depth == 0) return Math.min(j + 1, s.length());
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                // A closer at depth zero belongs to the enclosing object, so for 5} the value ends
                // just before the brace.
                if (depth == 0) return j;
                if (--depth == 0) return j + 1;
            } else if (c == ',' && depth == 0) {
                // A comma at depth zero ends a bare value such as a number.
                return j;
            }
        }
        // A value that runs to the end of the text ends at the string length.
        return s.length();
    }
}
