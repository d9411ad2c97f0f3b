/*
 * Checks a JSON object of backend arguments against a JSON descriptor whose variables array
 * defines each allowed argument. validate parses both strings, rejects argument IDs the descriptor
 * does not define, rejects required ones that are absent, and then checks each value against its
 * declared type. Parse errors and every failed check end in IllegalArgumentException, and the
 * first failure stops validation. The parser is created in init, so validate depends on Spring
 * having run that step first.
 */
package com.branovia.core.backends.utils;

import ch.lambdaj.Lambda;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BackendArgumentsValidator {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private Pattern patternIPV4 = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    private ObjectMapper jsonParser;

    @PostConstruct
    public void init() {
        jsonParser = new ObjectMapper();

        // The descriptor may contain fields besides the argument definitions; unknown properties are ignored.
        jsonParser.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public void validate(String descriptor, String args) {
        Map<String, ArgDef> definitions = parseArgumentDefinitions(descriptor);
        Map<String, Object> arguments = parseArguments(args);

        // The ID check must come first: validateTypes reads definitions.get(id).type, which would
        // throw NullPointerException for an undefined ID.
        validateArgumentIds(definitions, arguments);
        validateRequired(definitions, arguments);
        validateTypes(definitions, arguments);
    }

    private void validateArgumentIds(Map<String, ArgDef> definitions, Map<String, Object> arguments) {
        for (String id : arguments.keySet()) {
            if (!definitions.containsKey(id)) {
                throw new IllegalArgumentException(String.format("Unknown arguments ID '%s'", id));
            }
        }
    }

    private void validateRequired(Map<String, ArgDef> definitions, Map<String, Object> arguments) {
        for (ArgDef def : definitions.values()) {
            // Presence is tested with containsKey, so an argument sent as null counts as supplied,
            // and validateValue then skips it.
            if (def.required && !arguments.containsKey(def.id)) {
                throw new IllegalArgumentException(String.format("Required argument is missing, ID '%s'", def.id));
            }
        }
    }

    private void validateTypes(Map<String, ArgDef> definitions, Map<String, Object> arguments) {
        for (Map.Entry<String, Object> valueEntry : arguments.entrySet()) {
            validateValue(valueEntry.getKey(), definitions.get(valueEntry.getKey()).type, valueEntry.getValue());
        }
    }

    private void validateValue(String id, String type, Object value) {
        String errorMessage = null;

        if (value != null) {
            // Type names must match these literals exactly; any other declared type is rejected
            // only when a non-null value is given for it.
            switch (type) {
                case "STRING":
                case "PASSWORD":
                    if (!(value instanceof String)) {
                        errorMessage = illegalArgType(id, type);
                    }
                    break;

                case "NUMBER":
                    // Numbers may arrive either as JSON numbers or as numeric strings
                    if (value instanceof String) {
                        // Plain decimals only: "-12.5" and "7" pass, while "1e3", ".5" and "+3"
                        // fail, although a JSON number such as 1e3 arrives as a Number and passes.
                        if (!((String) value).matches("-?\\d+(\\.\\d+)?")) {
                            errorMessage = illegalArgType(id, type);
                        }
                    } else if (!(value instanceof Number)) {
                        errorMessage = illegalArgType(id, type);
                    }
                    break;

                case "IP_ADDRESS":
                    if (!(value instanceof String)) {
                        errorMessage = illegalArgType(id, type);
                    } else if (!patternIPV4.matcher((String) value).matches()) {
                        errorMessage = String.format("Argument '%s' - illegal format, expected 'IP'", id);
                    }
                    break;

                default:
                    errorMessage = "Unsupported argument type: " + type;
                    break;
            }
        }

        if (errorMessage != null) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    private String illegalArgType(String id, String type) {
        return String.format("Argument '%s' - illegal type, expected '%s'", id, type);
    }

    private Map<String, ArgDef> parseArgumentDefinitions(String descriptor) {
        // With a blank descriptor or no variables the map stays empty, so every supplied argument
        // then fails the ID check.
        Map<String, ArgDef> result = Collections.<String, ArgDef>emptyMap();

        if (StringUtils.isNotBlank(descriptor)) {
            try {
                // The descriptor's text goes into the error log in full, unlike the argument
                // values.
                List<ArgDef> variables = jsonParser.readValue(descriptor, Descriptor.class).variables;
                if (variables != null && !variables.isEmpty()) {
                    // Definitions are keyed by their id, and these keys are what arguments are
                    // matched against.
                    result = Lambda.index(variables, Lambda.on(ArgDef.class).getId());
                }

            } catch (IOException ex) {
                logger.error("Failed to parse backend arguments descriptor: " + descriptor, ex);
                throw new IllegalArgumentException("Failed to parse backend arguments descriptor");
            }
        }

        return result;
    }

    private Map<String, Object> parseArguments(String args) {
        Map<String, Object> result = Collections.emptyMap();

        if (StringUtils.isNotBlank(args)) {
            try {
                // The input must be a JSON object; a top-level array or scalar fails mapping and
                // is reported as a parse failure.
                result = jsonParser.readValue(args, new TypeReference<Map<String, Object>>() {});

            } catch (IOException ex) {
                // Argument values are not logged since they may contain passwords
                logger.error("Failed to parse backend arguments", ex);
                throw new IllegalArgumentException("Failed to parse backend arguments", ex);
            }
        }

        return result;
    }

    /**
     * Jackson target for the descriptor's top-level object; only its variables array is read.
     */
    private static class Descriptor {

        private List<ArgDef> variables;

        public List<ArgDef> getVariables() {
            return variables;
        }
    }

    /**
     * One descriptor variable: id keys the definition map, type selects the check in
     * validateValue, and required is false when the descriptor omits it.
     */
    private static class ArgDef {
        public String id;
        public String type;
        public boolean required;

        public String getId() {
            return id;
        }
    }
}
