package com.branovia.vmanage.server.shared.validator;

import java.io.Serializable;

/**
 * PositiveIntListValidator
 * Job: validates string containing a list of integers separated by comma
 */
public class PositiveIntListValidator implements TypeValidator, Serializable {

    @Override
    public boolean validate(final String value) {
        // Every comma-separated item, once trimmed, must be a non-negative int. "1, 2,3" passes;
        // "1,,2" fails.
        String[] split = value.split(",", -1);

        PositiveIntValidator validator = new PositiveIntValidator();
        for (final String strVal : split) {
            if(!validator.validate(strVal.trim())) {
                return false;
            }
        }

        return split.length > 0;
    }
}
