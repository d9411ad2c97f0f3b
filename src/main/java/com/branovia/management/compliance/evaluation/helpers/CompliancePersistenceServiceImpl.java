/*
 * Reconciles freshly evaluated compliance exceptions with the stored ones for the given
 * in-progress ids, pairing them by rule id and endpoint id. persist reads the stored, not-closed
 * exceptions once and then makes two passes over the two maps. handleFixed sets resolutions on
 * stored exceptions that no longer appear or that now report a platform mismatch. handleNew
 * creates records for new exceptions and for exceptions whose type changed. A stored exception
 * tied to an activity is not marked automatically resolved or evolved while its task item for the
 * same endpoint is unfinished.
 */
package com.branovia.management.compliance.evaluation.helpers;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.security.PermitAll;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class CompliancePersistenceServiceImpl implements CompliancePersistenceService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ComplianceExceptionService exceptionService;
    private final EndpointServerService endpointServerService;

    @Autowired
    public CompliancePersistenceServiceImpl( ComplianceExceptionService exceptionService,  EndpointServerService endpointServerService) {
        this.exceptionService = exceptionService;
        this.endpointServerService = endpointServerService;
    }

    @Override
    @PermitAll
    @Transactional
    public void persist(List<ComplianceException> exceptions, List<Long> inProgressIds) {
        // If two exceptions share a rule and endpoint, toMap keeps the later one.
        Map<ExceptionKey, ComplianceException> resolvedMap = toMap(exceptions);
        // Reads every not-closed stored exception in a single page of Integer.MAX_VALUE size, so
        // the comparison sees them all at once.
        List<ComplianceException> persisted = exceptionService.readPageByStatusNotClosed(inProgressIds,PageRequest.of(0, Integer.MAX_VALUE)).getContent();
        Map<ExceptionKey, ComplianceException> persistedMap = toMap(persisted);
        // Both passes use the maps built above; exceptions created in handleNew are not in
        // persistedMap, so handleFixed never sees them.
        handleFixed(persistedMap, resolvedMap);
        handleNew(persistedMap, resolvedMap);
    }

    private void handleFixed(Map<ExceptionKey, ComplianceException> persistentExceptions, Map<ExceptionKey, ComplianceException> resolvedExceptions) {
        for (Map.Entry<ExceptionKey, ComplianceException> entry : persistentExceptions.entrySet()) {
            ComplianceException resolvedException = resolvedExceptions.get(entry.getKey());
            ComplianceException persistedException = entry.getValue();
            // A stored exception absent from the new results is closed. It becomes FIXED when no
            // activity handled it, or AUTOMATICALLY_RESOLVED once that activity's item for the
            // endpoint has finished.
            if (resolvedException == null) {
                if (persistedException.getActivity() == null) {
                    exceptionService.updateResolution(persistedException.getId(), ComplianceExceptionResolution.FIXED);
                } else {
                    boolean inProgress = isInProgress(persistedException);
                    if (!inProgress) {
                        exceptionService.updateResolution(persistedException.getId(), ComplianceExceptionResolution.AUTOMATICALLY_RESOLVED);
                    }
                }
            } else {
                // A stored exception that is still present changes only when the new result is a
                // platform mismatch and the stored one is not yet marked so.
                if (ComplianceExceptionResolution.PLATFORM_MISMATCH.equals(resolvedException.getResolution())) {
                    if (!ComplianceExceptionResolution.PLATFORM_MISMATCH.equals(persistedException.getResolution())) {
                        exceptionService.updateResolution(persistedException.getId(), ComplianceExceptionResolution.PLATFORM_MISMATCH);
                    }
                }
            }
        }
    }

    private void handleNew(Map<ExceptionKey, ComplianceException> persistentExceptions, Map<ExceptionKey, ComplianceException> resolvedExceptions) {
        int numberOfPersistedExceptions = 0;
        for (Map.Entry<ExceptionKey, ComplianceException> entry : resolvedExceptions.entrySet()) {
            ComplianceException persistent = persistentExceptions.get(entry.getKey());
            ComplianceException resolvedException = entry.getValue();
            if (persistent != null) {
                // Same rule and endpoint but a different type: the stored record is marked
                // EVOLVED, and a new record with the new type is created further down.
                if (persistent.getType() != resolvedException.getType()) {
                    if (persistent.getActivity() != null) {
                        boolean inProgress = isInProgress(persistent);
                        if (inProgress) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("One of the tasks from activity " + persistent.getActivity().getId() + " is still in progress, not updating exception till it ends");
                            }
                            // Skipping here leaves the stored exception and creates no
                            // replacement, so the type change is picked up on a later evaluation.
                            continue;
                        }
                    }
                    boolean updated = exceptionService.updateResolution(persistent.getId(), ComplianceExceptionResolution.EVOLVED);
                    // When updateResolution reports false, no new record is created, which avoids
                    // two open exceptions for the same key.
                    if(!updated){
                        continue;
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("compliance exception on rule '" + resolvedException.getRule().getName() + "' and endpoint '" + resolvedException.getEndpoint().getName() + "' already exists");
                    }
                    continue;
                }
            }
            EndpointServer es = resolvedException.getEndpoint();
            // The endpoint is re-read because it may have been deleted after evaluation started;
            // creating an exception for it is skipped.
            if (endpointServerService.readNotSecured(es.getId())== null) {
                logger.warn("Endpoint server was deleted during evaluation process: " + es);
                continue;
            }
            exceptionService.create(resolvedException.getRule(), resolvedException.getEndpoint(), resolvedException.getType(), resolvedException.getResolution());
            numberOfPersistedExceptions++;
        }
        if (numberOfPersistedExceptions > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Done persisting {} new compliance exceptions", numberOfPersistedExceptions);
            }
        }
    }

    /**
     * Requires a non-null activity; both callers check this first. Scans every item of every task
     * in the activity.
     */
    private boolean isInProgress(ComplianceException exception) {
        boolean inProgress = false;
        Activity activity = exception.getActivity();
        List<AgentTask> tasks = activity.getTasks();
        for (AgentTask task : tasks) {
            List<AgentTaskItem> items = task.getItems();
            for (AgentTaskItem item : items) {
                if (item.getEndpointServer() != null && item.getEndpointServer().getId().equals(exception.getEndpoint().getId())) {
                    // Each matching item overwrites the flag, so the last item for this endpoint
                    // decides. For example, an unfinished item followed by a finished one gives
                    // false, and no matching item also gives false.
                    inProgress = !item.getStatus().isFinished();
                }
            }
        }
        return inProgress;
    }

    private Map<ExceptionKey,ComplianceException> toMap(List<ComplianceException> exceptions) {
        Map<ExceptionKey, ComplianceException> map = new HashMap<>(exceptions.size());
        for(ComplianceException exception:exceptions){
            map.put(new ExceptionKey(exception),exception);
        }
        return map;
    }

    /**
     * Map key that treats two exceptions as the same when their rule ids and endpoint ids are
     * equal, with null ids comparing equal to each other.
     */
    private class ExceptionKey{
        private Long ruleId;
        private Long endpointId;

        public ExceptionKey(ComplianceException exception){
            this.ruleId=exception.getRule().getId();
            this.endpointId=exception.getEndpoint().getId();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ExceptionKey)) return false;
            ExceptionKey that = (ExceptionKey) o;
            return Objects.equals(ruleId, that.ruleId) &&
                    Objects.equals(endpointId, that.endpointId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ruleId, endpointId);
        }
    }
}
