/*
 * Converts between JSON strings and the Jira types for JiraClient, using a single shared
 * ObjectMapper. Parse and write failures become unchecked IllegalArgumentException.
 */
package com.branovia.management.jira.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class JiraSerializer {

    /**
     * One static mapper is used by every instance and every call.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public <T> T deserialize(String input, Class<T> targetClass){
        // Null or empty input, such as a 204 reply body, yields null instead of a parse error.
        if (StringUtils.isEmpty(input)){
            return null;
        }
        try {
            return mapper.readerFor(targetClass).readValue(input);
        } catch (IOException e) {
            throw new IllegalArgumentException(
                "Failed to parse given "+targetClass.getSimpleName()+" JSON", e);
        }
    }

    /**
     * The writer is chosen from the runtime class of input, so input must not be null.
     */
    public <T> String serialize(T input) {
        return serialize(input, mapper.writerFor(input.getClass()));
    }

    /**
     * Indented output through the default pretty printer; unlike serialize, it is not tied to the
     * input's class.
     */
    public <T> String serializePretty(T input) {
        return serialize(input, mapper.writerWithDefaultPrettyPrinter());
    }

    private <T> String serialize(T input, ObjectWriter writer) {
        try {
            return writer.writeValueAsString(input);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Failed to serialize given "+input.getClass().getSimpleName()+" to JSON", e);
        }
    }


}
