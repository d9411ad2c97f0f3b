/*
 * Periodically trims stored log entries, agent tasks and workflow execution states down to
 * per-entity record limits. On each cron tick, normalize runs the log, task and workflow-state
 * cleanups in that order and hands each delegate service a limit from getUpperLimit. A limit comes
 * from a JVM system property named db.limit plus the entity's simple class name. If that is
 * absent, the Spring environment is checked under the same key, then the entity's
 * DefaultUpperRecordsLimit annotation, and last a fixed 50000.
 */
package com.branovia.service.deamon;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.auditing.services.LogEntriesTruncatorService;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.BaseEntity;
import com.branovia.model.DefaultUpperRecordsLimit;
import com.branovia.model.LogEntry;
import com.branovia.patchgovernance.execution.entities.RemediationPlanExecutionState;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionState;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DatabaseSizeNormalizerService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ActivityService activityService;
    private final LogEntriesTruncatorService logEntriesTruncatorService;
    private final RemediationPlanExecutionService remediationPlanExecutionService;
    private final Environment environment;

    @Autowired
    public DatabaseSizeNormalizerService(final ActivityService activityService, final LogEntriesTruncatorService logEntriesTruncatorService, final RemediationPlanExecutionService remediationPlanExecutionService, final Environment environment) {
        this.activityService = activityService;
        this.logEntriesTruncatorService = logEntriesTruncatorService;
        this.remediationPlanExecutionService = remediationPlanExecutionService;
        this.environment = environment;
    }

    @Measure
    @Scheduled(cron = "${db.cleanup.cron}")
    public void normalize() {
        try {
            logger.debug("DB cleanup thread is running");
            cleanupLogs();
            cleanupTasks();
            cleanupWorkflowExecutionStates();
            logger.debug("DB cleanup thread finished");
        } catch (RuntimeException e) {
            logger.error("Error cleaning DB entities", e);
        }
    }

    private void cleanupWorkflowExecutionStates() {
        // Two separate limits are passed, one for workflow states and one for remediation plan
        // execution states; how each is applied is left to the service.
        remediationPlanExecutionService.deleteWorkflowExecutionStatesByLimit(getUpperLimit(WorkFlowExecutionState.class), getUpperLimit(RemediationPlanExecutionState.class));
    }

    private void cleanupLogs() {
        logEntriesTruncatorService.truncate(getUpperLimit(LogEntry.class));
    }

    private void cleanupTasks() {
        activityService.deleteByLimit(getUpperLimit(AgentTaskItem.class));
    }

    /**
     * Example: for LogEntry the key is db.limit.LogEntry, and starting the JVM with
     * -Ddb.limit.LogEntry=1000 yields 1000 even if the environment holds another value. A
     * non-numeric value throws NumberFormatException.
     */
    public <T extends BaseEntity> int getUpperLimit(Class<T> entityClass) {
        String property = getDbLimitProperty(entityClass.getSimpleName());
        if (property == null) {
            return getDefaultLimit(entityClass);
        }
        return Integer.parseInt(property);
    }

    private Integer getDefaultLimit(Class<? extends BaseEntity> entityClass) {
        DefaultUpperRecordsLimit limitAnnotation = entityClass.getAnnotation(DefaultUpperRecordsLimit.class);
        if (limitAnnotation == null) {
            // Used when neither a property nor the annotation supplies a limit.
            return 50000;
        }

        return limitAnnotation.value();
    }

    private String getDbLimitProperty(String entityName) {
        String key = "db.limit." + entityName;
        // System properties are checked first, so a -D value on the command line overrides the
        // Spring environment for the same key.
        String prop = System.getProperty(key);
        if (prop != null) {
            return prop;
        }
        return environment.getProperty(key);
    }

}
