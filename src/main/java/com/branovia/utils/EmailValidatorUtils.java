/*
 * Validates single email addresses and ";"-separated lists with the injected validator. It also
 * strips whitespace from raw input and splits a list into an array.
 */
package com.branovia.utils;

import com.google.common.base.Strings;

import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailValidatorUtils {

    private static final String EMAIL_RAW_STRING_DELIMITER = ";";

    @Autowired
    private EmailValidator emailValidator;

    public boolean isValid(String email) {
        return emailValidator.isValid(email);
    }

    public boolean isListValid(String emailsList) {
        if (Strings.isNullOrEmpty(emailsList)) {
            // A null or empty list counts as invalid.
            return false;
        }

        // Trailing empty parts are dropped by split, but an inner empty part, as in "a;;b", is
        // still passed to the validator.
        for (String email : emailsList.split(EMAIL_RAW_STRING_DELIMITER)) {
            if (!isValid(email)) {
                return false;
            }
        }
        return true;
    }

    public String normalizeRawEmails(String emails) {
        // Removes every whitespace character, not just at the ends; null becomes "".
        return Strings.nullToEmpty(emails).replaceAll("\\s", "");
    }

    public String[] convertEmailsToArray(String emails) {
        if (Strings.isNullOrEmpty(emails)) {
            return new String[0];
        }
        return emails.split(EMAIL_RAW_STRING_DELIMITER);
    }
}
