/*
 * Keeps compliance exceptions, the records of a rule that failed on an endpoint, through their
 * lifecycle: creating them with a snapshot and retry details, reading them one at a time or in
 * pages, changing their resolution, suppressing them, and deleting old closed records.
 * Single-record changes first load the managed entity with resolvePersistent and then call
 * setters, with no explicit save, so the writes are left to the persistence context when the
 * surrounding transaction commits. The batch handlers pass a filtered page query and a per-row
 * action to processPageable. Each action changes the fields that query filters on, so the rows it
 * handles drop out of later reads. Closing always goes through closeException, which also swaps in
 * fresh, empty retry details.
 */
package com.branovia.management.compliance.exceptions.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.utils.ServerAndToolPersonalizationUtil;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionResolution;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionRetryDetails;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionStatus;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.exceptions.repositories.ComplianceExceptionRepository;
import com.branovia.management.compliance.rules.entities.ComplianceRetryStrategy;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.ComplianceRuleChangeType;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppressionBo;
import com.branovia.management.compliance.suppression.services.ComplianceSuppressionService;
import com.branovia.model.Activity;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean whose collaborators are all field-injected; every public operation runs
 * inside a Spring transaction, read-only for the pure lookups.
 */
@Service
public final class ComplianceExceptionServiceImpl implements
        ComplianceExceptionService {

    /**
     * Named after the runtime class; the debug and trace calls below are guarded so their display
     * arguments are only computed when that level is on.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private ComplianceExceptionRepository repository;

    @Autowired
    private TimeService timeService;

    @Autowired
    private SystemUserService systemUserService;

    @Autowired
    private ComplianceSuppressionService suppressionService;

    @Autowired
    private QueryEngineService queryService;

    /**
     * Used only by create to capture the endpoint and rule state at the moment the exception is
     * opened.
     */
    @Autowired
    private ExceptionSnapshotHelper snapshotHelper;

    /**
     * Works out the retry schedule on an exception from a list of retry intervals; the
     * remediation-failed and retry-strategy handlers call it.
     */
    @Autowired
    private ComplianceRemediationRetryHelper complianceRemediationRetryHelper;

    /**
     * Narrows a search query to what the current user may see before the query engine runs it.
     */
    @Autowired
    private ServerAndToolPersonalizationUtil serverAndToolPersonalizationUtil;

    /**
     * Writes the audit entry when old closed exceptions are purged.
     */
    @Autowired
    private LogService logService;

    /**
     * Rule, endpoint and type must be non-null, but resolution is not checked and may be null.
     * Severity and retry strategy are copied from the rule at this moment, so later rule edits do
     * not reach this record unless a handler updates it. The saved instance that the repository
     * returns is handed back.
     */
    @PermitAll
    @Transactional
    public ComplianceException create(final ComplianceRule rule, final EndpointServer endpoint,
                                      final ComplianceExceptionType type, final ComplianceExceptionResolution resolution) {
        Validate.notNull(rule, "Rule is null");
        Validate.notNull(endpoint, "Endpoint is null");
        Validate.notNull(type, "Exception type is null");

        if (logger.isTraceEnabled()) {
            logger.trace(
                    "create compliance exception: rule='{}', endpoint='{}({})', type='{}'",
                    rule.getName(), endpoint.getName(), endpoint.getCoreServerId(), type);
        }

        // The millisecond timestamp and the open date come from two separate reads of the time
        // service, so they can differ slightly.
        return repository.save(new ComplianceException()
                .setFailureDetails(new ComplianceExceptionRetryDetails()
                        .setRetryStrategy(rule.getRetryStrategy()))
                .setSnapshot(snapshotHelper.createSnapshot(endpoint, rule))
                .setRule(rule)
                .setEndpoint(endpoint)
                .setType(type)
                .setSeverity(rule.getSeverity())
                .setToolsOverviewLastUpdated(timeService.readCurrentTimeMs())
                .setStatus(ComplianceExceptionStatus.OPEN)
                .setOpenDate(timeService.readCurrentDate())
                .setResolution(resolution));
    }

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public ComplianceException readById(final Long exceptionId) {
        return repository.findById(exceptionId).orElse(null);
    }

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public String readSnapshotByExceptionId(final Long exceptionId) {
        final ComplianceException complianceException = readById(exceptionId);
        if (complianceException == null) {
            throw new EntityNotFoundException(Messages.message("compliance.exception.not.found"));
        }
        return complianceException.getSnapshot().getContent();
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageOpenAndAutoRemediable(
            final Set<ComplianceExceptionType> remediatableTypes,
            final Pageable pageable) {
        Validate.notNull(pageable, Messages.message("compliance.rule.err.page.definition"));
        return repository.findByStatusAndResolutionIsUnresolvedAndRuleAutoRemediableTrue(
                ComplianceExceptionStatus.OPEN,
                timeService.readCurrentDate(),
                remediatableTypes,
                pageable);
    }

    /**
     * Same inputs as the type-specific variant below; the two differ only in the repository query
     * they call, and the day of week and minute of day describe the scheduling window being
     * checked.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageOpenAndAutoRemediableInRulesTimeFrame(
            final ComplianceRule rule,
            final DayOfWeek dayOfWeek,
            final int minuteOfDay,
            final Set<ComplianceExceptionType> remediatableTypes,
            final Pageable pageable) {
        Validate.notNull(pageable, Messages.message("compliance.rule.err.page.definition"));
        return repository.findForScheduledRuleAllTypes(rule,
                timeService.readCurrentDate(),
                dayOfWeek,
                minuteOfDay,
                remediatableTypes,
                pageable);
    }

    /**
     * Differs from the all-types variant above only in calling the repository's specific-type
     * scheduled query.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageOpenAndAutoRemediableInRulesTimeFrameAndType(
            final ComplianceRule rule,
            final DayOfWeek dayOfWeek,
            final int minuteOfDay,
            final Set<ComplianceExceptionType> remediatableTypes,
            final Pageable pageable) {
        Validate.notNull(pageable, Messages.message("compliance.rule.err.page.definition"));
        return repository.findForScheduledRuleSpecificType(rule,
                timeService.readCurrentDate(),
                dayOfWeek,
                minuteOfDay,
                remediatableTypes,
                pageable);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageByStatusNotClosed(final List<Long> ignoreEndpointIds,
                                                               final Pageable pageable) {
        Validate.notNull(pageable, "Page definition is null");
        if (ignoreEndpointIds == null || ignoreEndpointIds.isEmpty()) {
            return repository.findByStatusNot(ComplianceExceptionStatus.CLOSED, pageable);
        }
        return repository.findByStatusNot(ComplianceExceptionStatus.CLOSED, ignoreEndpointIds, pageable);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<ComplianceException> readByEndpoint(final Long... endpointIds) {
        List<ComplianceException> result = Collections.<ComplianceException>emptyList();

        if (ArrayUtils.isNotEmpty(endpointIds)) {
            result = repository.findByStatusNotAndEndpointIdIn(ComplianceExceptionStatus.CLOSED, endpointIds);
        }

        return result;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<ComplianceException> readByIds(final Long... ids) {
        List<ComplianceException> result = Collections.<ComplianceException>emptyList();

        if (ArrayUtils.isNotEmpty(ids)) {
            result = repository.findByIdsIn(ids);
        }

        return result;
    }

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public SearchResult<ComplianceException> search(JsonQuery query) {
        Validate.notNull(query, "The query is null");
        SearchResult<ComplianceException> result = SearchResult.empty();
        JsonQuery personalizedQuery = serverAndToolPersonalizationUtil.personalize(query);
        if (!JsonQuery.none().equals(personalizedQuery)) {
            result = queryService.executeQuery(ComplianceException.class, personalizedQuery);
        }
        return result;
    }

    @PermitAll
    @Transactional
    public void updateSeverity(final Long exceptionId, final ComplianceSeverity severity) {
        Validate.notNull(severity, "Severity is null");
        resolvePersistent(exceptionId)
                .setSeverity(severity)
                .setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
    }

    @PermitAll
    @Transactional
    public boolean updateResolution(final Long exceptionId, final ComplianceExceptionResolution resolution) {
        Validate.notNull(resolution, "Cannot set a null resolution");
        if (ComplianceExceptionResolution.IGNORED.equals(resolution)) {
            throw new IllegalStateException("Suppression method should be used " +
                    "for " + resolution + " resolution.");
        }

        final ComplianceException exception = resolvePersistent(exceptionId);

        // For example, when the exception's activity has an item on this endpoint whose status is
        // not finished, an EVOLVED request leaves the record unchanged and returns false.
        if (ComplianceExceptionResolution.EVOLVED.equals(resolution) && isInProgress(exception)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot evolve an exception which the related " +
                        "endpoint has an 'in progress' task - ignoring");
            }
            return false;
        }

        // The resolution is stored before the switch, so a value that reaches the default branch
        // is already set when the exception is thrown and the transaction rolls back.
        exception.setResolution(resolution);
        switch (resolution) {
            case AUTOMATICALLY_RESOLVED:
            case FIXED:
            case REMEDIATION_FAILED:
            case RULE_DISABLED:
            case RULE_DELETED:
            case SERVER_DELETED:
            case EVOLVED:
                // resolutions that close the exception
                closeException(exception);
                break;
            // These resolutions keep the current status, so an exception that is already closed
            // stays closed.
            case PLATFORM_MISMATCH:
            case UNRESOLVED:
            case SCHEDULED:
            case DUPLICATED:
                // resolutions that keep the exception open
                break;
            default:
                throw new IllegalStateException("Settings " + resolution
                        + " resolution on compliance exception is not supported");
        }
        return true;
    }

    @PermitAll
    @Transactional
    public boolean updateScheduledAndNextAttempt(final Date date, final List<Long> ids) {
        return repository.updateNextAttemptAndResolution(date, ComplianceExceptionResolution.SCHEDULED, ids) > 0;
    }

    @PermitAll
    @Transactional
    public List<ComplianceSuppression> suppress(final List<ComplianceSuppressionBo> suppressions) {
        final List<ComplianceSuppression> result = new ArrayList<>(suppressions.size());
        for (ComplianceSuppressionBo complianceSuppressionBo : suppressions) {
            result.add(complianceSuppressionBo.getExpirationDate() == null
                    ? suppress(complianceSuppressionBo.getExceptionId())
                    : suppress(complianceSuppressionBo.getExceptionId(), new Date(complianceSuppressionBo.getExpirationDate())));
        }

        return result;
    }

    @PermitAll
    @Transactional
    public ComplianceSuppression suppress(final Long exceptionId) {
        final ComplianceException exception = resolvePersistent(exceptionId);
        final ComplianceSuppression complianceSuppression
                = suppressionService.create(exception.getRule().getId(), exception.getEndpoint().getId());
        internalSuppress(exception, complianceSuppression);
        return complianceSuppression;
    }

    @PermitAll
    @Transactional
    public ComplianceSuppression suppress(final Long exceptionId, final Date date) {
        final ComplianceException exception = resolvePersistent(exceptionId);
        final ComplianceSuppression complianceSuppression = suppressionService.create(
                exception.getRule().getId(),
                exception.getEndpoint().getId(),
                date);
        internalSuppress(exception, complianceSuppression);
        return complianceSuppression;

    }

    @PermitAll
    @Transactional(readOnly = true)
    public ComplianceSeverity readSeverityOfOpened(final Long serverId, final String toolName) {
        return repository.findSeverityOfNonClosedExceptionByEndpointAndToolName(
                serverId, toolName);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageRuleDeleted(final Pageable page) {
        return repository.findByStatusNotAndRule(ComplianceExceptionStatus.CLOSED, null, page);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageRuleDisabled(final Pageable page) {
        return repository.findByStatusNotAndRuleEnabledFalse(ComplianceExceptionStatus.CLOSED,
                page);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageEndpointDeleted(final Pageable page) {
        return repository.findByStatusNotAndEndpoint(ComplianceExceptionStatus.CLOSED, null, page);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageRemediationFailed(final Pageable page) {
        return repository.findByStatusAndActivityTasksStatusAndFailureDetailsPendingRemediationFalse(
                ComplianceExceptionStatus.IN_PROGRESS,
                new AgentTaskItemStatus[]{AgentTaskItemStatus.FAILED,
                        AgentTaskItemStatus.CANCELLED}, page);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageRemediationFailedAndStrategyChanged(final Pageable page) {
        return repository.findByStatusAndResolutionAndRuleLastChangeContaining(ComplianceExceptionStatus.OPEN,
                ComplianceExceptionResolution.REMEDIATION_FAILED,
                ComplianceRuleChangeType.RETRY_STRATEGY, page);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageScheduledAndRuleChanged(final Pageable page) {
        return repository.findByStatusAndResolutionAndRuleLastChangeContaining(ComplianceExceptionStatus.OPEN, ComplianceExceptionResolution.SCHEDULED,
                ComplianceRuleChangeType.SCHEDULER_CHANGE, page);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public Page<ComplianceException> readPageNotInTimeFrame(final ComplianceRule rule,
                                                            final DayOfWeek dayOfWeek,
                                                            final int minuteOfTheDay,
                                                            final Set<ComplianceExceptionType> type,
                                                            final Pageable page) {
        return repository.findAllNotInTimeFrame(rule, dayOfWeek, minuteOfTheDay, type, page);
    }

    @Override
    @PermitAll
    @Transactional
    public void handleRuleDeleted() {
        final PageRequest firstPage = PageRequest.of(0, 100);
        processPageable(firstPage,
                this::readPageRuleDeleted,
                exceptions -> exceptions.forEach(
                        e -> this.closeException(e.setResolution(ComplianceExceptionResolution.RULE_DELETED))));
    }

    @Override
    @PermitAll
    @Transactional
    public void handleRuleDisabled() {
        final PageRequest firstPage = PageRequest.of(0, 100);
        processPageable(
                firstPage,
                this::readPageRuleDisabled,
                exceptions -> exceptions.forEach(
                        ex -> this.closeException(ex.setResolution(ComplianceExceptionResolution.RULE_DISABLED))));
    }

    @Override
    @PermitAll
    @Transactional
    public void handleEndpointDeleted() {
        final PageRequest firstPage = PageRequest.of(0, 100);
        processPageable(
                firstPage,
                this::readPageEndpointDeleted,
                exceptions -> exceptions.forEach(
                        ex -> this.closeException(ex.setResolution(ComplianceExceptionResolution.SERVER_DELETED))));
    }

    @Override
    @PermitAll
    @Transactional
    public void handleRemediationFailed(List<Integer> moderateRetryIntervals,
                                        List<Integer> aggressiveRetryIntervals) {
        final PageRequest firstPage = PageRequest.of(0, 100);

        processPageable(
                firstPage,
                this::readPageRemediationFailed,
                exceptions -> exceptions.forEach(
                        ex -> setRemediationFailed(ex, moderateRetryIntervals, aggressiveRetryIntervals)));
    }

    @Override
    @PermitAll
    @Transactional
    public void deleteOldClosedExceptions(final long ageInMinutes) {
        final long olderThan = timeService.readCurrentTimeMs() - (ageInMinutes * 60L * 1000L);
        int numberOfDeletedRecords = this.repository.deleteOldClosedExceptions(new Date(olderThan));
        if (numberOfDeletedRecords > 0) {
            logService.auditByLoggedInUser(
                    Messages.message("compliance.exceptions.delete.old",
                            Integer.toString(numberOfDeletedRecords),
                            Long.toString(ageInMinutes)));
        }
    }

    @Override
    @PermitAll
    @Transactional
    public void handleRetryStrategyChange(List<Integer> moderateRetryIntervals,
                                          List<Integer> aggressiveRetryIntervals) {
        final PageRequest firstPage = PageRequest.of(0, 100);
        processPageable(
                firstPage,
                this::readPageRemediationFailedAndStrategyChanged,
                exceptions -> exceptions.forEach(
                        ex -> setRetryStrategyChange(ex, moderateRetryIntervals, aggressiveRetryIntervals)));
    }

    @Override
    @PermitAll
    @Transactional
    public void handleSchedulerChange() {
        final PageRequest firstPage = PageRequest.of(0, 100);

        processPageable(
                firstPage,
                this::readPageScheduledAndRuleChanged,
                exceptions -> exceptions.forEach(this::setSchedulerChange));
    }

    @Transactional
    @Override
    public void unignore(Long... ids) {
        final List<ComplianceException> exceptionsToUnignore = readByIds(ids).stream()
                .filter(ex -> ex.getSuppression() != null)
                .filter(ex -> ComplianceExceptionResolution.IGNORED.equals(ex.getResolution()))
                .collect(Collectors.toList());
        exceptionsToUnignore.forEach(ex -> this.updateResolution(ex.getId(), ComplianceExceptionResolution.DUPLICATED));
        suppressionService.delete(
                exceptionsToUnignore.stream().map(ex -> ex.getSuppression().getId()).toArray(Long[]::new));
    }

    /**
     * AGGRESSIVELY and MODERATELY each pick their own interval list; any other strategy, such as
     * NO_RETRY, passes null intervals to the retry helper. The exception must have a rule.
     */
    private void setRemediationFailed(final ComplianceException exception,
                                      final List<Integer> moderateRetryIntervals,
                                      final List<Integer> aggressiveRetryIntervals) {
        final ComplianceRule rule = exception.getRule();
        final ComplianceRetryStrategy ruleRetryStrategy = rule.getRetryStrategy();

        List<Integer> retryIntervals = null;

        if (ComplianceRetryStrategy.AGGRESSIVELY.equals(ruleRetryStrategy)) {
            retryIntervals = aggressiveRetryIntervals;
        } else if (ComplianceRetryStrategy.MODERATELY.equals(ruleRetryStrategy)) {
            retryIntervals = moderateRetryIntervals;
        }

        remediationFailException(exception, retryIntervals);
    }

    /**
     * An auto-remediable rule gets its retry schedule recomputed; otherwise pending retry data is
     * cleared. In both cases the RETRY_STRATEGY marker is removed afterwards, so the exception
     * stops matching the change query. The failure details must be non-null here.
     */
    private void setRetryStrategyChange(final ComplianceException exception,
                                        final List<Integer> moderateRetryIntervals,
                                        final List<Integer> aggressiveRetryIntervals) {

        final ComplianceRule rule = exception.getRule();

        if (rule.isAutoRemediable()) {
            processAutoRemadiableStrategyChange(exception, rule.getRetryStrategy(), moderateRetryIntervals, aggressiveRetryIntervals);
        } else {
            exception.getFailureDetails()
                    .setNextAttemptDate(null)
                    .setRetryIntervalIndex(null)
                    .setPendingRemediation(false);
        }
        rule.removeLastChange(ComplianceRuleChangeType.RETRY_STRATEGY);
    }

    /**
     * Moves the exception back to UNRESOLVED and clears any planned attempt date, then removes the
     * SCHEDULER_CHANGE marker so the exception stops matching the change query. Null failure
     * details are tolerated.
     */
    private void setSchedulerChange(final ComplianceException exception) {

        exception.setResolution(ComplianceExceptionResolution.UNRESOLVED);
        final ComplianceExceptionRetryDetails failureDetails = exception.getFailureDetails();
        if (failureDetails != null) {
            failureDetails.setNextAttemptDate(null);
        }

        exception.getRule().removeLastChange(ComplianceRuleChangeType.SCHEDULER_CHANGE);
    }

    /**
     * Retrying strategies have their interval index cleared before the helper recomputes the
     * schedule from the chosen list. NO_RETRY makes the exception pending for an attempt right
     * away. An unrecognized strategy is only logged, and the exception keeps its retry data.
     */
    private void processAutoRemadiableStrategyChange(final ComplianceException exception,
                                                     final ComplianceRetryStrategy ruleRetryStrategy,
                                                     final List<Integer> moderateRetryIntervals,
                                                     final List<Integer> aggressiveRetryIntervals) {

        if (ComplianceRetryStrategy.AGGRESSIVELY.equals(ruleRetryStrategy)
                || ComplianceRetryStrategy.MODERATELY.equals(ruleRetryStrategy)) {
            exception.getFailureDetails().setRetryIntervalIndex(null);

            complianceRemediationRetryHelper.updateRetryProperties(
                    exception,
                    ComplianceRetryStrategy.AGGRESSIVELY.equals(ruleRetryStrategy)
                            ? aggressiveRetryIntervals : moderateRetryIntervals);
        } else if (ComplianceRetryStrategy.NO_RETRY.equals(ruleRetryStrategy)) {
            exception.getFailureDetails()
                    .setNextAttemptDate(timeService.readCurrentDate())
                    .setRetryIntervalIndex(null)
                    .setPendingRemediation(true);
        } else if (logger.isInfoEnabled()) {
            logger.info("The retry strategy type '{}' is unknown and is not processed.", ruleRetryStrategy);
        }
    }

    /**
     * Resolves the persistent state of {@link ComplianceException}
     *
     * @param id exceptionId
     * @return exception
     */
    private ComplianceException resolvePersistent(final Long id) {
        // A null id is not checked here; it goes straight to the repository.
        final ComplianceException persistent = repository.findById(id).orElse(null);
        if (persistent == null) {
            throw new EntityNotFoundException("Unknown compliance exception ID: " + id);
        }

        return persistent;
    }

    /**
     * Reopens an exception as OPEN with REMEDIATION_FAILED and no close date. It then rebuilds the
     * retry schedule and then the failure description and time, in that order.
     */
    private void remediationFailException(final ComplianceException exception,
                                          final List<Integer> retryIntervals) {

        final ComplianceExceptionResolution resolution = ComplianceExceptionResolution.REMEDIATION_FAILED;
        exception.setStatus(ComplianceExceptionStatus.OPEN)
                .setResolution(resolution)
                .setCloseDate(null);

        if (logger.isTraceEnabled()) {
            logger.trace("compliance exception on rule '{}' and endpoint '{}' was reopened as '{}'",
                    exception.getRuleDisplay(), exception.getEndpointDisplay(), resolution);
        }

        complianceRemediationRetryHelper.updateRetryProperties(exception, retryIntervals);
        updateGeneralFailureDetails(exception);
    }

    /**
     * A missing activity counts as automated. Otherwise the activity is automated only when its
     * creator equals the system user.
     */
    private boolean isAutomatedActivity(final Activity activity) {
        if (activity == null) {
            logger.warn("Activity was deleted, considering automated activity");
            return true;
        }

        return systemUserService.readSystemUser().equals(activity.getCreateUser());
    }

    /**
     * The description is always rewritten. The failure time changes only when a matching failed
     * item is found; otherwise the earlier value stays.
     */
    private void updateGeneralFailureDetails(ComplianceException exception) {
        final AgentTaskItem lastFailure = getLastFailure(exception);
        final String failureDescription = calcDescription(exception);

        final ComplianceExceptionRetryDetails failureDetails = exception.getFailureDetails();
        failureDetails.setFailureDescription(failureDescription);
        if (lastFailure != null) {
            failureDetails.setFailureTime(lastFailure.getEndDate());
        }
    }

    /**
     * Gives null when the exception lacks an endpoint, rule or activity. It walks tasks and items
     * in list order and returns the first FAILED item on the exception's endpoint whose agent is
     * the rule package's agent, or whose agent name equals the rule's tool name. Items without an
     * endpoint or agent are skipped.
     */
    private AgentTaskItem getLastFailure(ComplianceException exception) {
        final Activity activity = exception.getActivity();
        if (exception.getEndpoint() == null || exception.getRule() == null || activity == null) {
            return null;
        }

        final List<AgentTask> tasks = activity.getTasks();
        for (AgentTask task : tasks) {
            final List<AgentTaskItem> items = task.getItems();
            for (final AgentTaskItem item : items) {
                if (item.getEndpointServer() == null || item.getAgent() == null) {
                    continue;
                }

                if (Objects.equals(item.getEndpointServer().getId(), exception.getEndpoint().getId())
                        && Objects.equals(AgentTaskItemStatus.FAILED, item.getStatus())) {
                    final AgentPackage agentPackage = exception.getRule().getAgentPackage();
                    if (agentPackage != null && Objects.equals(item.getAgent(), agentPackage.getAgent())) {
                        return item;
                    }

                    if (Objects.equals(item.getAgent().getName(), exception.getRule().getToolName())) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks the automatic or semi-automatic failure message according to isAutomatedActivity.
     */
    private String calcDescription(ComplianceException exception) {
        if (isAutomatedActivity(exception.getActivity())) {
            return Messages.message("compliance.remediation.failure.description.auto");
        }
        return Messages.message("compliance.remediation.failure.description.semi");
    }

    /**
     * Callers must set the resolution first, since this method neither changes nor checks it. The
     * existing retry details are replaced with an empty instance, which also drops the retry
     * strategy that create copied in.
     */
    void closeException(final ComplianceException exception) {
        exception.setStatus(ComplianceExceptionStatus.CLOSED)
                .setCloseDate(timeService.readCurrentDate())
                .setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());

        if (logger.isDebugEnabled()) {
            logger.debug("compliance exception on rule '{}' and endpoint '{}' was closed with resolution '{}'",
                    exception.getRuleDisplay(), exception.getEndpointDisplay(), exception.getResolution());
        }
        clearRetryProperties(exception);
    }

    /**
     * Returns true when any item in any task of the exception's activity targets the same endpoint
     * id and has a status that is not finished. Without an endpoint or an activity the result is
     * false.
     */
    private boolean isInProgress(ComplianceException exception) {
        final EndpointServer endpoint = exception.getEndpoint();
        if (endpoint == null) {
            return false;
        }

        final Activity activity = exception.getActivity();
        if (activity == null) {
            return false;
        }

        return activity.getTasks()
                .stream()
                .map(AgentTask::getItems)
                .flatMap(Collection::stream)
                .anyMatch(item -> (item.getEndpointServer() != null)
                        && endpoint.getId().equals(item.getEndpointServer().getId())
                        && !item.getStatus().isFinished());
    }

    private void clearRetryProperties(final ComplianceException exception) {
        if (logger.isDebugEnabled()) {
            logger.debug("Clearing retry data from exception on rule '{}' and endpoint '{}'",
                    exception.getRuleDisplay(), exception.getEndpointDisplay());
        }
        // A new empty details object replaces the old one, so every retry field is reset together.
        exception.setFailureDetails(new ComplianceExceptionRetryDetails());
    }

    private ComplianceException internalSuppress(final ComplianceException exception,
                                                 final ComplianceSuppression complianceSuppression) {
        // The resolution and the suppression link are set before closeException, because closing
        // logs the resolution and does not set it.
        exception.setResolution(ComplianceExceptionResolution.IGNORED)
                .setSuppression(complianceSuppression);
        closeException(exception);
        return exception;
    }

    /**
     * Runs the supplier on the first page again after each batch, since processed rows leave the
     * filtered set, and hands each non-empty page to the processor. It stops at
     * the first empty page or when the page reports no next page. The processors used here change
     * the status, resolution or rule markers that the supplier queries filter on. All pages are
     * read in the caller's transaction.
     */
    private void processPageable(final PageRequest firstPage,
                                 final Function<Pageable, Page<ComplianceException>> supplier,
                                 final Consumer<List<ComplianceException>> processor) {

        // Worked example: with 250 matching rows and pages of 100, the first read gives 100 rows
        // and hasNext is true. After they are processed, page zero is read again and gives the
        // next 100 of the 150 left, then the last 50 with hasNext false, and the loop ends.
        Page<ComplianceException> page = supplier.apply(firstPage);

        while (true) {
            // An empty first read, or an empty page after processing, ends the loop at once.
            if (!page.hasContent()) {
                break;
            }

            final List<ComplianceException> complianceExceptions = page.getContent();
            processor.accept(complianceExceptions);

            // The hasNext check uses the page read before processing, so it reflects how many rows
            // matched before this batch changed them.
            if (!page.hasNext()) {
                break;
            }

            // Page zero is read every time because processed rows no longer match. A processor
            // that left rows matching would get the same page back again.
            page = supplier.apply(firstPage);
        }
    }
}
