package com.branovia.management.metadata.services;

import com.branovia.management.metadata.widgets.details.DetailsWidgetDefinition;

/**
 * Defines the service contract for handling operations related to widget definition.
 * Operations performed via this service include:
 *  - Retrieving details widget definition by its unique name
 */
public interface WidgetDefinitionService {
    /**
     * The returned definition is mutable; its setters change that same object in place.
     */
    DetailsWidgetDefinition readByName(String name);
}
