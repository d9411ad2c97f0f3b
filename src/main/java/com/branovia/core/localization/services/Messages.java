/*
 * Loads message templates once, when the class initializes, from a classpath properties resource,
 * then returns them by key. Templates are filled in with String.format.
 */
package com.branovia.core.localization.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Messages {

    private static final String PROPERTIES_FILE = "/managerMessages.properties";

    private static Properties properties = new Properties();

    private static Logger log    = LoggerFactory.getLogger(Messages.class);

    static {

        try (InputStream inputStream = Messages.class.getResourceAsStream(PROPERTIES_FILE)) {
            if (inputStream != null) {
                properties.load(inputStream);
            } else {
                // If the resource is absent, the table stays empty, so every lookup yields an
                // empty string.
                log.error("Failed to load manager messages properties");
            }
        } catch (IOException e) {
            // Thrown from the static initializer, this makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    public static String message(String code,String... params) {
        String messageTemplate = properties.getProperty(code, "");

        if (params == null || params.length == 0) {
            return messageTemplate;
        } else {
            // For example, template "%s of %s" with params "1","3" gives "1 of 3".
            return String.format(messageTemplate, (Object[]) params);
        }
    }

    private Messages() {
    }

}
