/*
 * Blocking wait helpers for tests: sleepMs pauses the current thread, and sleepUntilConditionMet
 * polls a Condition between such pauses until it holds or a time budget runs out.
 */
package com.branovia.utils.test.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SleepUtils {

    private static final int DEFAULT_SLEEP_TIME_SECONDS = 30;
    private static final int DEFAULT_INTERVAL_TIME_MS = 500;
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public void sleepMs(final int sleepTimeMs) {
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("Sleeping for " +sleepTimeMs +"ms");
            }
            Thread.sleep(sleepTimeMs);
        } catch (final InterruptedException ignore) {
            //ignored
        }
    }

    public void sleepUntilConditionMet(final Condition condition) {
        sleepUntilConditionMet(condition, DEFAULT_SLEEP_TIME_SECONDS, DEFAULT_INTERVAL_TIME_MS);
    }

    public void sleepUntilConditionMet(final Condition condition, final int sleepTimeSeconds, final int intervalTimeMs) {
        boolean conditionMet = false;
        int    sleepTimeLeftMs = sleepTimeSeconds * 1000;
        // The condition is evaluated before the budget check, so one last poll happens at zero.
        // With defaults, 30000ms in 500ms steps gives 60 sleeps and 61 polls.
        while (!(conditionMet = condition.isMet()) && sleepTimeLeftMs > 0) {
            sleepMs(intervalTimeMs);
            sleepTimeLeftMs -= intervalTimeMs;
        }

        if (!conditionMet) {
            throw new IllegalArgumentException("A condition was not met within " +sleepTimeSeconds +" seconds.  Failure reason: " +condition.failureMessage());
        }
    }

}
