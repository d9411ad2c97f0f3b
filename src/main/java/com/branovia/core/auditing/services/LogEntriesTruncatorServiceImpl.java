/*
 * Shrinks the log table when its row count exceeds a limit the caller gives, aiming to delete a
 * tenth of all entries per run. It first deletes THROTTLER-category entries older than 24 hours,
 * oldest first. Only when that pass falls short of the target does it delete the oldest entries of
 * any category to make up the difference. The current time comes from TimeService, and counting,
 * reading and deleting all go through LogService.
 */
package com.branovia.core.auditing.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.model.LogEntry;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class LogEntriesTruncatorServiceImpl implements LogEntriesTruncatorService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Share of the current total taken as the deletion target on each run.
     */
    private static final double TRUNCATION_RATIO = 0.1d;
    private static final int TRUNCATION_LIMIT_HOURS = 24;
    private static final String THROTTLING_CATEGORY = "THROTTLER";
    /**
     * Categories deleted ahead of all others, subject to the age cutoff; the list is turned into
     * an array for the repository's IN clause.
     */
    private static final List<String> TRUNCATED_LOGS_CATEGORIES = Collections.singletonList(THROTTLING_CATEGORY);

    @Autowired
    private LogService logService;

    @Autowired
    private TimeService timeService;

    /**
     * Returns how many entries were deleted across both passes, or 0 when the count is not
     * strictly above the limit.
     */
    @Transactional
    @PermitAll
    public int truncate(int limit) {
        if(logger.isDebugEnabled()) {
            logger.debug("Truncating logs by limit {}", limit);
        }

        int deleted = 0;
        long count = logService.count();
        if (count > limit) {
            // The cast truncates toward zero: with count 5000 and limit 4000 the target is 500,
            // while with count 9 it is 0.
            int logsToDeleteNumber = (int) (TRUNCATION_RATIO * count);

            logTruncationInfo(logsToDeleteNumber);

            deleted = truncateCategoryLogs(logsToDeleteNumber);

            // For example, if 200 prioritized entries went and the target is 500, another 300 are
            // taken from all categories; nothing more happens when the first pass met the target.
            int remainLogsNumber = logsToDeleteNumber - deleted;
            if(remainLogsNumber > 0) {
                deleted += truncateRemainderLogs(remainLogsNumber);
            }

            if(logger.isInfoEnabled()) {
                logger.info("Done truncating a total of {} log entries.", deleted);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No Logs will be truncated");
            }
        }
        return deleted;
    }

    private void logTruncationInfo(int totalLogsToDeleteNumber) {
        if(logger.isDebugEnabled()) {
            logger.debug("Target of log entries to truncate: {} ({}% of total); " +
                            "Prioritized logs to truncate : any of categories '{}' , and older than {} hours.",
                    totalLogsToDeleteNumber,
                    TRUNCATION_RATIO * 100,
                    StringUtils.join(TRUNCATED_LOGS_CATEGORIES, ","),
                    TRUNCATION_LIMIT_HOURS);
        }
    }

    private int truncateRemainderLogs(int numToDelete) {
        List<LogEntry> reminderLogsToDelete = logService.readAllByLimit(numToDelete);
        logService.delete(reminderLogsToDelete);
        int deleted = reminderLogsToDelete.size();

        if (logger.isDebugEnabled()) {
            logger.debug("Deleted {} logs of all categories.", deleted);
        }

        return deleted;
    }

    /**
     * Asks for up to the whole target, so this pass alone can satisfy it when there are enough old
     * prioritized entries.
     */
    private int truncateCategoryLogs(int truncationTargetNumber) {
        List<LogEntry> categoryLogsToDelete = logService.readByCategoryAndOlderThanCreationDate(
                TRUNCATED_LOGS_CATEGORIES,
                createValidDateToDelete(),
                truncationTargetNumber);
        logService.delete(categoryLogsToDelete);
        int deleted = categoryLogsToDelete.size();

        if (logger.isInfoEnabled()) {
            logger.info("Deleted {} logs of prioritized categories.", deleted);
        }

        return deleted;
    }

    /**
     * The cutoff is TimeService's current time minus 24 hours; the repository query keeps only
     * entries created strictly before it.
     */
    private Date createValidDateToDelete() {
        long currentTimeMilis = timeService.readCurrentTimeMs();
        return new Date(currentTimeMilis - TimeUnit.HOURS.toMillis(TRUNCATION_LIMIT_HOURS));
    }
}
