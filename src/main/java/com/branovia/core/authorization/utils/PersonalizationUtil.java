/*
 * Declares personalizing a JsonQuery against a given field name, returning a JsonQuery.
 */
package com.branovia.core.authorization.utils;

import com.branovia.queryengine.entities.JsonQuery;

public interface PersonalizationUtil {

    JsonQuery personalize(JsonQuery jsonQuery, String fieldName);
}
