/*
 * Accepts text that, once trimmed, parses as an int of zero or more. Null or unparsable text
 * fails.
 */
package com.branovia.vmanage.server.shared.validator;

import java.io.Serializable;

public class PositiveIntValidator implements TypeValidator, Serializable {


    @Override
    public boolean validate(String value) {

        try {
            int val = Integer.valueOf(value.trim());
            return val >= 0;

        } catch (Exception ex) {
            return false;
        }

    }
}
