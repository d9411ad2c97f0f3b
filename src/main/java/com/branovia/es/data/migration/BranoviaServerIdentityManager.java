/*
 * Keeps one process-wide server identifier, stored as a JSON string map in the migration folder.
 * The first getInstance call creates the singleton and loads the map from the final file, or else
 * from the temp file. If the loaded map has no coreServerId, one is generated and saved. Saving
 * writes the temp file first and then renames it over the final file. getServerIdentifier reads
 * only the in-memory map.
 */
package com.branovia.es.data.migration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.es.config.SystemConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranoviaServerIdentityManager {
    private static final Logger logger = LoggerFactory.getLogger(BranoviaServerIdentityManager.class);
    private static final String IDENTITY_FILE_NAME = "migration_cs_id";
    private static final String IDENTITY_TEMP_FILE_NAME = "temp_migration_cs_id";

    private static final String BRANOVIA_SERVER_IDENTIFER_KEY = "coreServerId";

    private Map<String, String> identityProperties = new ConcurrentHashMap<String, String>();

    private static BranoviaServerIdentityManager instance;

    /**
     * Creation and init share the class lock, so a concurrent caller waits until the identifier is
     * loaded or generated rather than getting a half-set instance.
     */
    public static BranoviaServerIdentityManager getInstance() {
        synchronized (BranoviaServerIdentityManager.class) {
            if (instance == null) {
                instance = new BranoviaServerIdentityManager();
                init();
            }
        }

        return instance;
    }

    /**
     * If reading fails, the map stays empty, so a new identifier is generated and written over the
     * unreadable file.
     */
    private static void init() {
        instance.loadCoreSeverId();
        if (instance.getServerIdentifier() == null) {
            instance.generateIdentityProperties();
        }
    }

    private void loadCoreSeverId() {
        // read the final file, falling back to the temp file if it was never renamed
        try {
            File outputFile = getIdentityFile();
            if (!outputFile.exists()) {
                outputFile = getIdentityTempFile();
                if (!outputFile.exists()) {
                    // When neither file exists, the map stays empty and init generates an
                    // identifier.
                    return;
                }
            }

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            TypeReference<Map<String, String>> propertiesMapTypeReference = new TypeReference<Map<String, String>>() {
            };

            this.identityProperties = mapper.readValue(outputFile, propertiesMapTypeReference);
        } catch (IOException e) {
            logger.error("MigrationData serialization failed", e);
        }
    }

    private void generateIdentityProperties() {
        // The result is a random UUID followed by -RCS. Any other keys already in the map are kept
        // and saved with it.
        String csId = UUID.randomUUID().toString() + "-RCS";
        identityProperties.put(BRANOVIA_SERVER_IDENTIFER_KEY, csId);
        saveIdentityProperties();
    }

    private void saveIdentityProperties() {
        try {
            ObjectMapper mapper = new ObjectMapper();

            File tempFile = getIdentityTempFile();
            // If this write throws, the rename is skipped and any existing final file is left
            // untouched.
            mapper.writeValue(tempFile, identityProperties);

            renameTempFileToFinal(getIdentityFile(), tempFile);
        } catch (IOException e) {
            logger.error("Failed to write server identity", e);
        }
    }

    private static void renameTempFileToFinal(File finalFile, File tempFile) {
        // The existing target is deleted first because File.renameTo can fail when the target
        // exists. If the rename still fails, the temp file remains and loading falls back to it.
        if (finalFile.exists()) {
            finalFile.delete();
        }

        tempFile.renameTo(finalFile);
    }

    private static File getIdentityFile() {
        return getOrCreateFile(IDENTITY_FILE_NAME);
    }

    private static File getIdentityTempFile() {
        return getOrCreateFile(IDENTITY_TEMP_FILE_NAME);
    }

    /**
     * Creates only the migration folder, never the file itself, so the exists() checks during
     * loading still show whether a file was written.
     */
    private static File getOrCreateFile(String fileName) {
        File outputFile = new File(SystemConfig.getInstance().getMigrationFolder(), fileName);
        File parentFile = outputFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        return outputFile;
    }

    /**
     * After getInstance returns, this is set in memory even if saving it failed.
     */
    public String getServerIdentifier() {
        return identityProperties.get(BRANOVIA_SERVER_IDENTIFER_KEY);
    }
}
