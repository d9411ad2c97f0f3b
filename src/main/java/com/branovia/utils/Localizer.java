/*
 * Loads message templates once from a classpath properties file into a shared static table;
 * getMessage looks up a code, falls back to the default, and formats it with any params. A missing
 * file leaves the table empty, so every lookup yields the default, while a read failure aborts
 * class initialization.
 */
package com.branovia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Localizer {

    private static final Logger logger = LoggerFactory.getLogger(Localizer.class);
    private static final String PROPERTIES_FILE = "/messaging.properties";
    private static Properties properties = new Properties();

    static {
        try (InputStream resourceAsStream = Localizer.class.getResourceAsStream(PROPERTIES_FILE)) {
            if (resourceAsStream != null) {
                properties.load(resourceAsStream);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getMessage(String code, String defaultValue, String... params) {
        String messageTemplate = properties.getProperty(code, defaultValue);
        if (params == null || params.length == 0) {
            // With no params the template is returned as is, so any % sequences stay literal.
            return messageTemplate;
        }

        try {
            // A template that fails to format, such as %d given a String, goes to the catch.
            return String.format(messageTemplate, (Object[])params);
        } catch (Exception e) {
            logger.error("Localized message not found, using default. Code: " + code + " params: " + Arrays.toString(params));
            // The default comes back unformatted, with its % sequences left literal.
            return defaultValue;
        }
    }

}
