package com.branovia.queryengine;

import com.branovia.queryengine.searchdef.FieldSearchDef;

import java.util.HashMap;
import java.util.Map;

/**
 * The searchable fields of one entity class: search field name to its field search definition.
 */
public class EntitySearchDef {
    private final Map<String, FieldSearchDef> fields = new HashMap<>();

    /**
     * A later definition under the same name replaces the earlier one.
     */
    public void addFieldSearchDef(String name, FieldSearchDef fieldSearchDef) {
        fields.put(name, fieldSearchDef);
    }

    /**
     * Returns null for a name that is not searchable.
     */
    public FieldSearchDef get(String name) {
        return fields.get(name);
    }

    public Map<String, FieldSearchDef> getAllFields() {
        return fields;
    }
}
