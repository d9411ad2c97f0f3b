/*
 * Builds a localized one-line message describing how a value changed between a previous and a
 * current state. Nulls or equal values yield no message. Otherwise the argument layout passed to
 * Messages depends on the value type, and the line ends with a newline so several reports can be
 * concatenated.
 */
package com.branovia.utils;

import com.google.common.base.Joiner;
import com.branovia.core.localization.services.Messages;

import java.util.IllegalFormatException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ChangedDataUtils {

    private static final char NEW_LINE = '\n';

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public String reportDataChange(final Object currentData, final Object previousData, final String messageKey) {
        // With either side null, or both equal by equals, nothing is reported and the result is an
        // empty string.
        if (currentData == null || previousData == null || currentData.equals(previousData)) {
            return "";
        }

        return generateMessage(currentData, previousData, messageKey);
    }

    private String generateMessage(Object currentData, Object previousData, String messageKey) {
        try {
            String msg;
            if (currentData instanceof List) {
                // Lists are joined with ";" and passed previous first, then current; for example
                // [a,b] becomes "a;b".
                msg = Messages.message(messageKey, new String[]{convertRawListToString(previousData), convertRawListToString(currentData)});
            }
            else if(currentData instanceof Boolean) {
                // For booleans, only the current state is passed, as the single word "enabled" or
                // "disabled".
                String state = ((Boolean) currentData) ? "enabled" : "disabled";
                msg = Messages.message(messageKey, new String[]{state});
            }
            else {
                msg = Messages.message(messageKey, new String[]{previousData.toString(), currentData.toString()});
            }
            return msg + NEW_LINE;

        } catch (NullPointerException | IllegalFormatException e) {
            logger.error("failed to report ldap server changes", e);
            return "";
        }
    }

    private String convertRawListToString(Object currentData) {
        return Joiner.on(";").join((List) currentData);
    }
}
