/*
 * Persists a set of days of the week as one column of enum constant names joined by semicolons,
 * and splits that text back into a HashSet when loading.
 */
package com.branovia.management.schedulers.converters;

import java.time.DayOfWeek;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.apache.commons.lang3.StringUtils;

@Converter
public class DaysOfWeekConverter implements AttributeConverter<Set<DayOfWeek>, String> {

    private static final String SEP = ";";

    @Override
    public String convertToDatabaseColumn(Set<DayOfWeek> attribute) {
        return StringUtils.join(attribute, ";");
    }

    @Override
    public Set<DayOfWeek> convertToEntityAttribute(String dbData) {
        // Null or empty column text maps to null, not to an empty set.
        if (StringUtils.isEmpty(dbData)) {
            return null;
        }

        final String[] split = dbData.split(";");

        final Set<DayOfWeek> result = new HashSet<>();
        for (String s: split) {
            // Each part must exactly match a constant name such as MONDAY, or valueOf throws.
            result.add(Enum.valueOf(DayOfWeek.class, s));
        }
        return result;
    }
}
