package com.branovia.vmanage.server.shared.validator;

import java.io.Serializable;

/**
 * Validates that the given string is of type long and is non-negative in value
 */
public class PositiveLongValidator implements TypeValidator, Serializable {

    @Override
    public boolean validate(String value) {

        try {
            long val = Long.valueOf(value);
            return val >= 0;

        } catch (Exception ex) {
            return false;
        }
    }
}
