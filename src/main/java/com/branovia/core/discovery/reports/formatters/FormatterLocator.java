/*
 * Indexes every FormatterFactory bean by the media type it supports once this bean is built, then
 * hands out a new formatter for each request. Startup fails if two factories claim the same type.
 * With no factories, startup only logs a warning and every later request is rejected.
 */
package com.branovia.core.discovery.reports.formatters;

import com.google.common.net.MediaType;

import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FormatterLocator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Optional, so the context still starts when no factory exists.
     */
    @Autowired(required = false)
    private List<FormatterFactory> factoryList;

    private final Map<MediaType, FormatterFactory> factories = new HashMap<>();

    @PostConstruct
    void init() {
        if(CollectionUtils.isEmpty(factoryList)) {
            logger.warn("No discovery report formatter was found. Report generation will be impossible");
        } else {
            for (FormatterFactory factory : factoryList) {
                // put returns the factory already stored for that type, which is how duplicates
                // are detected; the exception stops initialization.
                FormatterFactory previous = factories.put(factory.supportedFormat(), factory);
                if(previous != null) {
                    // implementation duplication - a developer error
                    throw new IllegalStateException(String.format(
                            "%s supported format duplication. Both '%s' and '%s' supports fomat '%s'",
                            FormatterFactory.class.getSimpleName(), previous.getClass().getName(), factory.getClass()
                                    .getName(), factory.supportedFormat()));
                }
            }

            logger.info("Discovery report formatters were found: " + factories.keySet());
        }
    }

    public ReportFormatter get(MediaType format, Writer writer) {
        Validate.notNull(format, "format is null");
        // Keys match by MediaType equality with parameters included, so the caller must pass
        // exactly the type a factory returns.
        Validate.isTrue(factories.containsKey(format), "Unsupported format: " + format);
        Validate.notNull(writer, "writer is null");

        return factories.get(format).createFormatter(writer);
    }

}
