/*
 * Checks a raw string value against a package variable's definition and reports each failure as an
 * IllegalArgumentException carrying a localized message keyed by the variable id; it returns
 * normally when the value is acceptable.
 */
package com.branovia.core.agentpackages.controllers;

import com.google.common.base.Strings;
import com.branovia.core.localization.services.Messages;
import com.branovia.packaging.Variable;
import com.branovia.packaging.VariableType;

import org.springframework.stereotype.Component;

@Component
public class VariableValueValidator {

    public void validate(Variable variable, String value) {
        if (Strings.isNullOrEmpty(value)) {
            // A null required flag counts as optional, so an empty or null value passes.
            if (variable.getRequired() != null && variable.getRequired()) {
                throw new IllegalArgumentException(Messages.message("services.variable.not.exist", variable.getId()));
            }
        } else {
            // The limit is exclusive: 99,999 characters pass and 100,000 fail.
            if (value.length() >= 100000) {
                throw new IllegalArgumentException(Messages.message("services.variable.long.text", variable.getId()));
            }

            if (VariableType.NUMBER == variable.getType()) {
                try {
                    // Accepts anything Double.parseDouble reads, such as "1e3", "NaN" or
                    // "Infinity".
                    Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(Messages.message("services.variable.not.number", variable.getId()));
                }
            } else if (VariableType.BOOLEAN == variable.getType()) {
                // The match ignores case, so "TRUE" passes; variables of other types get only the
                // length check.
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    throw new IllegalArgumentException(Messages.message("services.variable.not.boolean", variable.getId()));
                }
            }
        }
    }
}
