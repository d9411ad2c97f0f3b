package com.branovia.reports;

import com.opencsv.bean.AbstractBeanField;

/**
 * Writes boolean bean fields as "true"/"false" text and reads them back.
 */
public class BooleanToStringConverter extends AbstractBeanField {

    @Override
    protected String convertToWrite(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    protected Object convert(String value) {
        return value == null || value.isEmpty() ? null : Boolean.valueOf(value.trim());
    }
}
