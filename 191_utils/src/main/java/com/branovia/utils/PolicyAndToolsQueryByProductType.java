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
                toolNames = "\"" + String.join("\",\"", nativeAgentService.getAgentNames()) + "\"";
            }
        } else {
            // A null type matches vlink plus every native agent name.
            toolNames = "\"" + Stream.of(Stream.of("vlink"), nativeAgentService.getAgentNames().stream())
                    .flatMap(Function.identity())
                    .collect(Collectors.joining("\",\"")) + "\"";
        }
        int managementToolNameInd =orig.indexOf(searchDef);
        if (managementToolNameInd < 0 ) {
            // With no existing condition, the original filter is wrapped in an $and. For example,
            // searchDef "tool" with empty orig and a MANAGED type gives
            // {"$and":[{"tool":{"$in":["vlink"]}}]}.
            orig =  "{\"$and\":[{\"" + searchDef + "\":{\"$in\":["+ toolNames +"]}}" +
                    (orig.isEmpty() ? "" : "," + orig ) + "]}";
        } else {
            // replace the existing condition on the field up to its first closing brace
            int endInd = orig.indexOf('}', managementToolNameInd);
            // Keeps the text up to the field name, assuming an opening quote precedes it, then
            // reattaches from the first '}' onward.
            orig = orig.substring(0, managementToolNameInd) + searchDef + "\":{\"$in\":["+ toolNames +"]" +
                    orig.substring(endInd);
        }
        return new Result(orig, true);
    }
}
