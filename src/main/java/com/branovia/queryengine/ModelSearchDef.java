package com.branovia.queryengine;

import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * The search definitions of all searchable entity classes, keyed by the entity's class name.
 */
public abstract class ModelSearchDef {
    private final Map<String, EntitySearchDef> entitySearchDefs = new HashMap<>();

    protected void addEntitySearchDef(Class<?> entityClass, EntitySearchDef entitySearchDef) {
        entitySearchDefs.put(entityClass.getName(), entitySearchDef);
    }

    /**
     * Returns the search definition of the entity class with the given name, or null.
     */
    public EntitySearchDef get(String entityClassName) {
        return entitySearchDefs.get(entityClassName);
    }

    /**
     * Returns the definition bean registered for the entity class, or null.
     */
    public abstract <T> EntitySearchDefinition<T> getEntitySearchDefinition(Class<T> entityClass);
}
