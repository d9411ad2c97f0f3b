package com.branovia.patchgovernance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Looks at the output of a failed WSUS script and logs when the WSUS server timed out, so a
 * timeout is told apart from other script failures.
 */
@Component
public class WSUSTimeoutHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public void checkAndLogWSUSTimeout(String content, String taskName) {
        if (content == null) {
            return;
        }
        String lower = content.toLowerCase();
        if (lower.contains("timeout") || lower.contains("timed out")) {
            logger.error("WSUS task '{}' failed because the WSUS server timed out", taskName);
        }
    }
}
