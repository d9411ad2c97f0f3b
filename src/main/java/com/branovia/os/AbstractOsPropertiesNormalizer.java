/*
 * Maps free-form OS name, architecture and family strings onto the OsName, OsArchitecture and
 * OsFamily enums by regular expression. After construction, the container's @PostConstruct hook
 * asks the subclass for a classpath resource name. It parses that JSON into an OsMapping through
 * the injected ObjectMapper and compiles each key into a Pattern kept in one of three maps. The
 * three public normalize methods share one generic lookup that returns the enum value paired with
 * a pattern matching the whole input, or the type's UNKNOWN constant when none does. The maps stay
 * null until that hook has run, so normalizing any earlier throws a NullPointerException.
 */
package com.branovia.os;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractOsPropertiesNormalizer implements OsPropertiesNormalizer {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Each key is compiled from a JSON object key, and its value is the enum constant returned
     * when that pattern matches.
     */
    private Map<Pattern, OsName> osPatterns;
    private Map<Pattern, OsArchitecture> architecturePatterns;
    private Map<Pattern, OsFamily> familyPatterns;

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public OsName normalizeName(String name) {
        return normalize(name, osPatterns.entrySet(), OsName.UNKNOWN);
    }

    @Override
    public OsArchitecture normalizeArchitecture(String architecture) {
        return normalize(architecture, architecturePatterns.entrySet(), OsArchitecture.UNKNOWN);
    }

    @Override
    public OsFamily normalizeFamily(String family) {
        return normalize(family, familyPatterns.entrySet(), OsFamily.UNKNOWN);
    }

    protected abstract String getResourceName();

    @PostConstruct
    protected void postConstruct() {

        final String resourceName = getResourceName();

        // The name is resolved through the class loader, so it is a classpath path with no leading
        // slash.
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(resourceName);

        // A missing resource aborts bean initialization with IllegalArgumentException rather than
        // leaving the maps unset.
        if (inputStream == null) {
            if (logger.isErrorEnabled()) {
                logger.error(String.format("Couldn't find %s.  This file is essential for deployments.",
                        resourceName));
            }
            throw new IllegalArgumentException(
                    resourceName + " was not found.");
        }

        // Only IOException, which covers Jackson parse failures, is wrapped here; a malformed
        // regular expression in a key throws PatternSyntaxException, which passes through
        // unchanged.
        try {
            loadPatterns(inputStream);
        } catch (IOException e) {
            if (logger.isErrorEnabled()) {
                logger.error(String.format("Something went wrong while trying to read %s.  "
                        + "Please make sure it is accessible and in legal JSON format.", resourceName));
            }

            throw new UncheckedIOException(e);
        }
    }

    private void loadPatterns(InputStream inputStream) throws IOException {
        OsMapping osMapping = objectMapper.readValue(inputStream, OsMapping.class);

        osPatterns = new HashMap<>();
        familyPatterns = new HashMap<>();
        architecturePatterns = new HashMap<>();

        compilePatterns(osPatterns, osMapping.getOs());
        compilePatterns(architecturePatterns, osMapping.getArchitecture());
        compilePatterns(familyPatterns, osMapping.getFamily());
    }

    private <T> void compilePatterns( Map<Pattern, T> patternsMaps, Map<String, T> inputMap) {

        // A section absent from the JSON leaves its map empty, so every lookup of that kind
        // returns UNKNOWN.
        if(inputMap != null) {
            for (Map.Entry<String, T> entry : inputMap.entrySet()) {
                patternsMaps.put(Pattern.compile(entry.getKey()), entry.getValue());
            }
        }
    }

    /**
     * Uses matches(), so a pattern must cover the whole input: "Windows.*" accepts "Windows 10"
     * but not "Microsoft Windows 10". When several patterns match, the winner depends on HashMap
     * iteration order. A null input skips the loop and yields unknownValue.
     */
    private <T> T normalize(String stringToNormalize, Set<Map.Entry<Pattern, T>> entries, T unknownValue) {

        T result = unknownValue;

        if (stringToNormalize != null) {
            for (Iterator<Map.Entry<Pattern, T>> iterator = entries.iterator(); iterator.hasNext(); ) {
                Map.Entry<Pattern, T> entry = iterator.next();

                if (entry.getKey().matcher(stringToNormalize).matches()) {
                    result = entry.getValue();
                    break;
                }
            }
        }

        return result;
    }
}
