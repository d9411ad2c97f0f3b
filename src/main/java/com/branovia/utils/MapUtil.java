/*
 * Searches nested maps and collections for every map containing a given key.
 */
package com.branovia.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MapUtil {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<Map<String, Object>> findMapsWithKey(Object sourceObj, String key, final List<Map<String, Object>> collected) {
        if (sourceObj instanceof Map) {

            Map<String, Object> source = (Map<String, Object>) sourceObj;
            if (source.containsKey(key)) {
                collected.add(source);
            }
            source.entrySet().forEach(
                    e -> {
                        Object value = e.getValue();
                        if (value instanceof Collection) {
                            ((Collection<?>) value).forEach(
                                i -> findMapsWithKey(i, key, collected));
                        } else {
                            findMapsWithKey(value, key, collected);
                        }
                    }
            );
        }
        return collected;
    }
}
