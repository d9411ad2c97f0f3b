/*
 * Keeps per-endpoint patching readiness records in step with what endpoints report, and turns them
 * into queries, ratios, reports and commands. Incoming data goes through update, which merges
 * repository rows first and then saves or copies the readiness entity.
 * updatePollingDelayAndScriptIfNeeded, the polling starter and the automation-task starter publish
 * events or run tasks that make endpoints check again. Query paths go through search, which runs
 * the orphan cleanup and narrows the query to the user's endpoint scope; the report paths also
 * strip WSUS server endpoints. A readiness row is looked up by the id of its endpoint server, so
 * both share one key.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.AutomationTaskService;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.core.agents.services.BranoviaAgentFeatureSupportUtil;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.dto.EndpointRepositoryDto;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.dtos.PageDto;
import com.branovia.event.PatchingReadinessChangeEvent;
import com.branovia.event.ReadinessStateScriptChangeEvent;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.pg.endpointreadiness.dtos.EndpointReadinessDto;
import com.branovia.pg.endpointreadiness.dtos.ReadinessCriteriaDto;
import com.branovia.pg.endpointreadiness.dtos.ReadinessRepoDto;
import com.branovia.pg.endpointreadiness.dtos.ReadinessValuesDto;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.pg.endpointreadiness.entities.EndpointReadinessBuilder;
import com.branovia.pg.endpointreadiness.entities.EndpointRepository;
import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;
import com.branovia.pg.endpointreadiness.repositories.EndpointReadinessRepository;
import com.branovia.pg.endpointreadiness.repositories.EndpointRepositoryJpaRepository;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.reports.dto.EPReadinessReportDto;
import com.branovia.rest.converters.PageConverter;
import com.branovia.utils.Pair;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EndpointReadinessServiceImpl implements EndpointReadinessService {
    private static final Logger log = LoggerFactory.getLogger(EndpointReadinessServiceImpl.class);

    @Autowired
    private EndpointReadinessRepository readinessRepository;
    @Autowired
    private EndpointReadinessBuilder readinessBuilder;
    @Autowired
    private EndpointRepositoryJpaRepository endpointRepositoryJpaRepository;
    @Autowired
    private QueryEngineService queryEngineService;
    /**
     * Supplies the current readiness script for an OS name; its digest is compared with the digest
     * an endpoint reports to decide whether the script must be sent again.
     */
    @Autowired
    private ReadinessScriptCache scriptCache;
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @Autowired
    private ReadinessSettingsService settingsService;
    @Autowired
    private EndpointServerService endpointServerService;
    @Autowired
    private BranoviaAgentFeatureSupportUtil branoviaAgentFeatureSupportUtil;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private ScopeByServersUtil scopeByServersUtil;
    /**
     * Used only to evict a second-level cache entry when a readiness row comes back without its
     * computer.
     */
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private PageConverter pageConverter;
    @Autowired
    private PgWsusServerService pgWsusServerService;
    @Autowired
    private AutomationTaskActivityService automationTaskActivityService;
    @Autowired
    private AutomationTaskService automationTaskService;
    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public EndpointReadiness readOne(Long id) {
        // A null id fails here with the NullPointerException that Validate throws; an unknown id
        // yields null rather than an exception.
        Validate.notNull(id, "Readiness ID cannot be null");
        return readinessRepository.findById(id).orElse(null);
    }

    /**
     * Returns the managed readiness and whether anything changed. A readiness not yet stored
     * counts as changed; otherwise the builder copies fields onto the stored row, is told whether
     * repositories changed, and decides the flag.
     */
    @PermitAll
    @Transactional
    @Override
    public Pair<EndpointReadiness,Boolean> update(EndpointReadiness readiness) {
        boolean changed;
        // Runs before the save or copy so the incoming repository list already holds managed rows;
        // its change flag is passed on to the copy step.
        boolean repositoriesChanged = updateRepositories(readiness.getRepositories());
        EndpointReadiness persisted = readinessRepository.findById(readiness.getId()).orElse(null);
        if (persisted == null) {
            persisted = readinessRepository.save(readiness);
            changed = true;
        } else {
            changed = readinessBuilder.copyReadiness(readiness, persisted, repositoriesChanged);
        }
        // touch repositories so that they are loaded
        List<EndpointRepository> repositories = persisted.getRepositories();
        if (repositories != null)
            repositories.size();
        return new Pair<>(persisted, changed);
    }

    @PermitAll
    @Transactional
    @Override
    public void deleteByEndpointServer(EndpointServer endpointServer) {
        // A null server, or one without an id, does nothing. Repository rows are removed first,
        // then the readiness row, whose id equals the server id; existsById keeps deleteById from
        // being called for a row that is not there.
        if (endpointServer == null)
            return;
        Long id = endpointServer.getId();
        if (id == null)
            return;

        endpointRepositoryJpaRepository.deleteByEndpointServer(endpointServer);
        if (readinessRepository.existsById(id))
            readinessRepository.deleteById(id);
    }

    /**
     * Every search first runs the orphan cleanup, so it needs a writable transaction even though
     * it only returns results.
     */
    @PermitAll
    @Transactional
    public SearchResult<EndpointReadiness> search(JsonQuery jsonQuery) {
        Validate.notNull(jsonQuery, "Query object cannot be empty");
        readinessRepository.deleteOrphans();
        // The query is narrowed to the endpoint servers the current user may see, matched on the
        // endpointServerId field.
        return queryEngineService.executeQuery(EndpointReadiness.class, scopeByServersUtil.scopeByServers(jsonQuery,"{}","endpointServerId"), false);
    }

    @PermitAll
    @Transactional
    @Override
    public void initiateReadinessPollingNow(JsonQuery jsonQuery) {
        // Only rows whose endpoint passes connectorSupportedAndActive get an event. Each event
        // carries a delay of 0 and no script fields, so only the polling delay is changed.
        search(jsonQuery).getResults()
                .stream()
                .filter(this::connectorSupportedAndActive)
                .forEach(readiness -> eventPublisher.publishEvent(new ReadinessStateScriptChangeEvent(this).
                        setEndpointServer(readiness.getComputer().getEndpointServer()).
                        setDelaySec(0L)));
    }

    @PermitAll
    @Transactional
    @Override
    public void initiateReadinessAutomationTask(JsonQuery jsonQuery) {
        // Tasks are read once by name fragment and shared by every OS group below.
        String automationTaskName = "Endpoint readiness for";
        List<AutomationTask> automationTasks = automationTaskService.readByNameLike(automationTaskName);

        List<EndpointReadiness> endpointReadinessList = this.search(jsonQuery).getResults();
        // Eligible endpoints are grouped by OS name so each OS gets one task run covering all its
        // endpoints; for example, five Windows and two Linux endpoints give two runs.
        endpointReadinessList
                        .stream()
                        .filter(this::connectorSupportedAndActive)
                        .map(EndpointReadiness::getComputer).collect(Collectors.groupingBy(PgComputer::getOsName))
                        .forEach((osName, pgComputers) -> runReadinessTaskForEndpoints(osName, pgComputers, automationTasks));
    }

    /**
     * Collects the endpoint server ids of one OS group, picks that OS's readiness task from the
     * preloaded list, and runs it on those ids.
     */
    private void runReadinessTaskForEndpoints(OsName osName, List<PgComputer> pgComputers, List<AutomationTask> automationTasks) {
        List<Long> endpointServerIds = pgComputers.stream().map(PgComputer::getEndpointServer)
                .map(EndpointServer::getId).collect(Collectors.toList());

        AutomationTask automationTask = automationTaskService.getReadinessAutomationTaskByOs(automationTasks, osName);

        // Checked permission and platform exceptions are rethrown as the unchecked
        // IllegalStateException, so under Spring's default rule the surrounding transaction rolls
        // back.
        try {
            automationTaskActivityService.runTaskActivity(automationTask,
                    null, endpointServerIds,null, false, false);
        } catch (PermissionException e) {
            throw new IllegalStateException(e);
        } catch (BranoviaException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares what the endpoint reports, its polling delay in seconds and its script digest, with
     * the wanted state. It publishes at most one event, which carries a changed delay, the script,
     * or both.
     */
    @PermitAll
    @Transactional
    @Override
    public void updatePollingDelayAndScriptIfNeeded(EndpointReadiness readiness, Long pollingDelay, String scriptDigest) {
        ReadinessStateScriptChangeEvent changeEvent = null;
        EndpointServer endpointServer = endpointServerService.readNotSecured(readiness.getEndpointId());

        // With readiness disabled, an endpoint that reports a polling delay is sent -1. One that
        // reports no delay is sent no delay change.
        if (!Boolean.TRUE.equals(settingsService.getProperty(ReadinessSettingsService.Properties.ENABLED))) {
            if (pollingDelay != null)
                changeEvent = new ReadinessStateScriptChangeEvent(this)
                        .setEndpointServer(endpointServer)
                        .setDelaySec(-1L);
        } else if (ReadinessCriteriaStatus.READY.equals(readiness.getReady())) {
            // Settings are in minutes. A CHECK_DELAY_READY_MIN of 30 gives 1800 seconds, and an
            // endpoint already reporting 1800 gets no delay change. A null reported delay never
            // equals the wanted value, so it always leads to an event.
            Long readyPollingDelaySec = (long) (60 *
                    (Integer) settingsService.getProperty(ReadinessSettingsService.Properties.CHECK_DELAY_READY_MIN));
            if (!readyPollingDelaySec.equals(pollingDelay))
                changeEvent = new ReadinessStateScriptChangeEvent(this)
                        .setEndpointServer(endpointServer)
                        .setDelaySec(readyPollingDelaySec);
        } else {
            // Any status other than READY, including UNKNOWN or null, uses the not-ready delay.
            Long notReadyPollingDelaySec = (long) (60 *
                    (Integer) settingsService.getProperty(ReadinessSettingsService.Properties.CHECK_DELAY_NOT_READY_MIN));
            if (!notReadyPollingDelaySec.equals(pollingDelay))
                changeEvent = new ReadinessStateScriptChangeEvent(this)
                        .setEndpointServer(endpointServer)
                        .setDelaySec(notReadyPollingDelaySec);
        }

        // The script check runs whether readiness is enabled or not, so a disabled setup still
        // receives script updates.
        ReadinessScript script = scriptCache.getScript(endpointServer.getOsName());
        String digest = script.getDigest();
        // A differing or null reported digest causes the script to be sent. If no delay event
        // exists yet, a new one repeats the reported delay so the endpoint keeps its current
        // interval.
        if (!digest.equals(scriptDigest)) {
            if (changeEvent == null)
                changeEvent = new ReadinessStateScriptChangeEvent(this)
                        .setEndpointServer(endpointServer)
                        .setDelaySec(pollingDelay);
            // The timeout setting is in minutes too and is converted to seconds here.
            long timeoutSec = 60 * (Integer) settingsService.getProperty(ReadinessSettingsService.Properties.SCRIPT_TIMEOUT_MIN);
            changeEvent.setScriptName(script.getName())
                    .setScriptBody(script.getBody())
                    .setScriptDigest(digest)
                    .setTimeoutSec(timeoutSec);
        }
        if (changeEvent != null)
            eventPublisher.publishEvent(changeEvent);
    }

    /**
     * Returns two means with one decimal. The first averages readinessRatio over all endpoints in
     * scope; the second averages only over endpoints whose overall status is not UNKNOWN.
     */
    @PermitAll
    @Transactional
    @Override
    public float[] calculateTotalReadinessRatio(final Filter query) {
        readinessRepository.deleteOrphans();

        AppUser appUser = authorizationService.readLoggedInUser();
        UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope(appUser);
        // A user without any endpoint scope gets zeros and no query is run.
        if (userScope.getEpIds() == null)
            return new float[]{0.0f, 0.0f};

        JsonQuery jsonQuery = new JsonQuery(query);
        // Non-admins are limited to their own endpoint ids, matched on the readiness id because it
        // equals the endpoint server id.
        if (!scopeByServersUtil.isSGAdmin(appUser))
            jsonQuery.getFilter().addSubQueries(String.format("{\"id\":{\"$in\":[%s]}}",
                    StringUtils.join(userScope.getEpIds(),',')));

        // WSUS server endpoints are left out of both ratios.
        Set<Long> wsusServerEndpointServerIds = getWsusServers();
        if (CollectionUtils.isNotEmpty(wsusServerEndpointServerIds)) {
            jsonQuery.getFilter().addSubQueries(mongoStyleQueryUtil.notIn("id", wsusServerEndpointServerIds.toArray(new Long[0])));
        }

        // Only two columns are fetched: tuple index 0 holds the status and index 1 holds the ratio
        // as a Short.
        List<Tuple> searchResult = queryEngineService.toTypedQuery(EndpointReadiness.class, jsonQuery, false,
                "ready","readinessRatio").getResultList();

        long totalNum = searchResult.size();
        if (totalNum == 0)
            return new float[]{0.0f, 0.0f};

        // The one-element array lets the lambda count known rows while the same stream sums their
        // ratios.
        final long[] knownNum = new long[]{0};
        // UNKNOWN rows add nothing to the sum but still count in totalNum. Ratios 100 and 50 plus
        // one UNKNOWN row give a sum of 150, so the overall mean is 150 over 3, which is 50.0, and
        // the effective mean is 150 over 2, which is 75.0.
        long ratioTotal = searchResult
                .stream()
                .filter(r -> r.get(0) != ReadinessCriteriaStatus.UNKNOWN)
                .peek(r -> knownNum[0]++)
                .map(r -> ((Short) r.get(1)).longValue())
                .reduce(0L, Long::sum);
        // When every row is UNKNOWN the effective ratio is 0 instead of a division by zero.
        float effectiveRatio = knownNum[0] == 0 ? 0.0f : ratioOneDigitRounded(ratioTotal, knownNum[0]);
        return new float[]{ratioOneDigitRounded(ratioTotal, totalNum), effectiveRatio };
    }

    /**
     * dividend*100/divisor is long division and truncates the mean to hundredths; dividing by 10,
     * rounding and dividing by 10 again leaves one decimal. For 250 over 3: 25000/3 is 8333, 833.3
     * rounds to 833, and the result is 83.3.
     */
    private float ratioOneDigitRounded(long dividend, long divisor) {
        return Math.round(dividend * 100 / divisor / 10.0f) / 10.0f;
    }

    private Set<Long> getWsusServers() {
        return pgWsusServerService.getAllEndpointServerIds();
    }

    /**
     * Publishes a PatchingReadinessChangeEvent carrying only the given server.
     */
    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public void publishReadinessReset(EndpointServer server) {
        readinessRepository.findById(server.getId());

        PatchingReadinessChangeEvent event = new PatchingReadinessChangeEvent(this)
                .setEndpointServer(server);
        eventPublisher.publishEvent(event);
    }

    /**
     * Builds the flat downloadable report. WSUS servers are removed, servers are read in one
     * batch, and rows whose server is not found are dropped.
     */
    @Transactional
    @PermitAll
    @Override
    public List<EPReadinessReportDto> getReportForDownload(JsonQuery jsonQuery) {
        SearchResult<EndpointReadiness> epReadinessWithoutWsus = searchResultWithoutWsus(jsonQuery);
        Map<Long, EndpointServer> endpointServers = getEndpointServers(epReadinessWithoutWsus.getResults());
        return epReadinessWithoutWsus.getResults()
                .stream().map(readiness -> convertToReportDtoForDownload(readiness, endpointServers))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Uses the same WSUS filtering and batch server lookup, converted page by page; extended adds
     * the raw values and repositories to each row.
     */
    @Transactional
    @PermitAll
    @Override
    public PageDto<EndpointReadinessDto> getReport(JsonQuery jsonQuery, boolean extended) {
        SearchResult<EndpointReadiness> epReadinessWithoutWsus = searchResultWithoutWsus(jsonQuery);
        Map<Long, EndpointServer> endpointServers = getEndpointServers(epReadinessWithoutWsus.getResults());
        return pageConverter.toDto(epReadinessWithoutWsus, r -> convertToReportDto(r, endpointServers, extended));
    }

    /**
     * Adds the WSUS exclusion to the caller's own filter, so the passed query object is changed,
     * then runs the scoped search.
     */
    private SearchResult<EndpointReadiness> searchResultWithoutWsus(JsonQuery jsonQuery) {
        Set<Long> wsusServerEndpointServerIds = getWsusServers();
        if (CollectionUtils.isNotEmpty(wsusServerEndpointServerIds)) {
            jsonQuery.getFilter().addSubQueries(mongoStyleQueryUtil.notIn("id", wsusServerEndpointServerIds.toArray(new Long[0])));
        }

        return search(jsonQuery);
    }

    /**
     * Stamps the test time, given in epoch milliseconds, on the row keyed by the endpoint server
     * id. The change is made on the managed entity inside the transaction, so no explicit save is
     * called.
     */
    @Transactional
    @PermitAll
    @Override
    public void updateLastTested(Long endpointServerId, Long lastTested) {
        Optional<EndpointReadiness> readiness = readinessRepository.findById(endpointServerId);
        if (readiness.isPresent()) {
            EndpointReadiness endpointReadiness = readiness.get();
            endpointReadiness.setLastTimeTested(new Date(lastTested));
            // lastTimeReady moves only when the row's overall status is READY at this moment.
            if (ReadinessCriteriaStatus.READY == endpointReadiness.getReady()) {
                endpointReadiness.setLastTimeReady(endpointReadiness.getLastTimeTested());
            }
        } else {
            log.warn("Unexpectedly not found EndpointReadiness with ID: {}", endpointServerId);
        }
    }

    /**
     * Lists repositories for each endpoint matched by the query, handling Windows and other OS
     * families separately; endpoints without any repository data are left out.
     */
    @Override
    public List<EndpointRepositoryDto> getRepositories(JsonQuery jsonQuery) throws PermissionException {
        List<EndpointRepositoryDto> result = new ArrayList<>();
        UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope(null, true);
        // A forbidden scope fails before any query runs.
        if (userScope.isForbidden()) {
            throw new PermissionException("The user is not allowed to get repositories");
        }
        // Users limited to some servers get an id filter with quoted ids: ids 3 and 7 become
        // ["3","7"]. The caller's query object is changed.
        if (!userScope.canViewAllServers()) {
            String ids = userScope.getEpIds().stream().map(Object::toString).collect(Collectors.joining("\",\""));
            jsonQuery.getFilter().addSubQueries(String.format("{\"id\":{\"$in\":[\"%s\"]}}", ids));
        }
        SearchResult<EndpointServer> searchResult = endpointServerService.search(jsonQuery);
        if (searchResult.getResults().isEmpty())
            return Collections.emptyList();

        // partitioningBy always creates both keys, so the two gets below return lists, possibly
        // empty, never null.
        Map<Boolean, List<EndpointServer>> endpointServersByOs = searchResult.getResults().stream()
                .collect(Collectors.partitioningBy(es -> OsFamily.WINDOWS == es.getOsFamily()));
        result.addAll(findReposForWindowsEndpoints(endpointServersByOs.get(true)));
        result.addAll(findReposForNotWindowsEndpoints(endpointServersByOs.get(false)));
        return result;
    }

    /**
     * For Windows, repositories come from the WSUS URL on the readiness row, not from repository
     * rows. The result is empty if none of the endpoints has a readiness row.
     */
    private List<EndpointRepositoryDto> findReposForWindowsEndpoints(List<EndpointServer> endpointServers) {
        Set<Long> ids = endpointServers.stream().map(EndpointServer::getId).collect(Collectors.toSet());

        // toMap throws IllegalStateException if two readiness rows share an endpoint id.
        Map<Long, EndpointReadiness> endpointIdReadinessMap =
                readinessRepository.findByEndpointServerIds(ids).stream()
                        .collect(Collectors.toMap(EndpointReadiness::getEndpointId, Function.identity()));

        if (endpointIdReadinessMap.isEmpty())
            return Collections.emptyList();

        return endpointServers.stream()
                .map(endpointServer -> convertForWindows(endpointServer, endpointIdReadinessMap))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Lighter variant of getReport that returns only the endpoint id and task item status for each
     * row.
     */
    @PermitAll
    @Transactional
    @Override
    public List<EndpointReadinessDto> getEndpointReadinessStatus(JsonQuery jsonQuery) {
        SearchResult<EndpointReadiness> epReadinessWithoutWsus = searchResultWithoutWsus(jsonQuery);
        Map<Long, EndpointServer> endpointServers = getEndpointServers(epReadinessWithoutWsus.getResults());
        return epReadinessWithoutWsus.getResults()
                .stream()
                .map(r -> convertToEndpointReadinessStatusDto(r, endpointServers))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * An endpoint without a readiness row yields null, which the caller filters out; a missing
     * WSUS URL gives null repositories rather than an empty list.
     */
    private EndpointRepositoryDto convertForWindows(EndpointServer endpointServer,
                                                    Map<Long, EndpointReadiness> repoMap) {
        if (!repoMap.containsKey(endpointServer.getId()))
            return null;
        String wsusUrl = repoMap.get(endpointServer.getId()).getWsusUrl();
        List<String> repos = wsusUrl == null ? null : Collections.singletonList(wsusUrl);
        return new EndpointRepositoryDto()
                .setIp(endpointServer.getIps())
                .setOsName(endpointServer.getOsName().getName())
                .setName(endpointServer.getName())
                .setRepositories(repos);
    }

    /**
     * For other OS families, repositories come from stored repository rows grouped by their server
     * id; each endpoint lists its repo ids.
     */
    private List<EndpointRepositoryDto> findReposForNotWindowsEndpoints(List<EndpointServer> endpointServers) {
        Set<Long> ids = endpointServers.stream().map(EndpointServer::getId).collect(Collectors.toSet());
        Map<Long, List<EndpointRepository>> endpointIdRepoMap =
            endpointRepositoryJpaRepository.findByEndpointServerIds(ids).stream()
                .collect(Collectors.groupingBy(e -> e.getEndpointServer().getId(), Collectors.toList()));

        if (endpointIdRepoMap.isEmpty())
            return Collections.emptyList();

        return endpointServers.stream()
                .map(endpointServer -> convertForNotWindows(endpointServer, endpointIdRepoMap))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private EndpointRepositoryDto convertForNotWindows(EndpointServer endpointServer,
                                                       Map<Long,List<EndpointRepository>> repoMap) {
        // Endpoints with no stored repository row are dropped.
        if (!repoMap.containsKey(endpointServer.getId()))
            return null;
        return new EndpointRepositoryDto()
                .setIp(endpointServer.getIps())
                .setOsName(endpointServer.getOsName().getName())
                .setName(endpointServer.getName())
                .setRepositories(repoMap.get(endpointServer.getId()).stream()
                        .map(EndpointRepository::getRepoId)
                        .collect(Collectors.toList()));
    }

    /**
     * An endpoint is eligible only when its status is OK, its link state is CONNECTED, and the
     * feature check accepts its link flags for patching readiness.
     */
    private boolean connectorSupportedAndActive(EndpointReadiness endpointReadiness) {
        EndpointServer endpointServer = endpointReadiness.getComputer().getEndpointServer();
        return EndpointServerStatus.OK.equals(endpointServer.getStatus())
                && VLinkState.CONNECTED.equals(endpointServer.getVlinkState())
                && (branoviaAgentFeatureSupportUtil.isPatchingReadiness(endpointServer.getVlinkFlagsAsList()));
    }

    /**
     * Merges each incoming repository with the stored row for the same endpoint server and repo
     * id. New rows are saved and existing ones are copied onto. A null list returns false, and an
     * empty list returns false and stays empty.
     */
    private boolean updateRepositories(List<EndpointRepository> repositories) {
        if (repositories == null)
            return false;
        boolean changed = false;
        List<EndpointRepository> persistedRepos = new LinkedList<>();
        for (EndpointRepository repository : repositories) {
            EndpointRepository persisted = endpointRepositoryJpaRepository.findByEndpointServerAndRepoId(
                    repository.getEndpointServer(), repository.getRepoId());
            if (persisted == null) {
                persisted = endpointRepositoryJpaRepository.save(repository);
                changed = true;
            } else {
                // The OR keeps the flag true once any earlier repository changed.
                changed |= readinessBuilder.copyRepository(repository, persisted);
            }
            persistedRepos.add(persisted);
        }
        // The list is refilled in place so the readiness that owns it now points at managed rows.
        // With two incoming repositories, one new, it ends up holding the saved row and the stored
        // row, and the flag is true.
        repositories.clear();
        repositories.addAll(persistedRepos);
        return changed;
    }

    /**
     * Returns null when the server is not in the batch. connectorSupported stays null when no
     * connector is installed, so the DTO can tell "not installed" apart from "installed but
     * unsupported".
     */
    private EndpointReadinessDto convertToReportDto(EndpointReadiness readiness, Map<Long, EndpointServer> endpointServerMap, boolean setValues) {
        EndpointServer endpointServer = endpointServerMap.get(readiness.getEndpointId());
        if (endpointServer == null)
            return null;

        boolean connectorInstalled = VLinkStatus.INSTALLED.equals(endpointServer.getVlinkStatus());
        Date lastReported = endpointServer.getLastStatusCollected();
        String agentTaskItemStatus = getAgentTaskItemStatus(endpointServer);
        Long lastTimeTested = readiness.getLastTimeTested() == null ? null : readiness.getLastTimeTested().getTime();
        Long lastTimeReady = readiness.getLastTimeReady() == null ? null : readiness.getLastTimeReady().getTime();

        // IPs are joined with commas, or null when there are none; lastReported falls back to the
        // last test time when the server has no collected status.
        EndpointReadinessDto readinessDto = new EndpointReadinessDto()
                .setEndpointId(readiness.getEndpointId())
                .setComputerName(endpointServer.getName())
                .setLastTested(lastTimeTested)
                .setLastReady(lastTimeReady)
                .setIp(CollectionUtils.isEmpty(endpointServer.getIps()) ? null : String.join(",", endpointServer.getIps()))
                .setLastReported(lastReported == null ? lastTimeTested : Long.valueOf(lastReported.getTime()))
                .setTaskItemStatus(agentTaskItemStatus)
                .setCriteria(new ReadinessCriteriaDto()
                        .setConnectorReady(readiness.getConnectorReady())
                        .setConnectorSupported(connectorInstalled ? branoviaAgentFeatureSupportUtil.isPatchingReadiness(endpointServer.getVlinkFlagsAsList()) : null)
                        .setAdvisoriesReady(readiness.getAdvisoriesReady())
                        .setPackagesReady(readiness.getPackagesReady())
                        .setRepositoryReady(readiness.getRepositoryReady())
                        .setPsPolicyReady(readiness.getPsPolicyReady())
                        .setSubscriptionReady(readiness.getSubscriptionReady())
                        .setWuaCommunicationReady(readiness.getWuaCommunicationReady())
                        .setWsusAutomaticUpdatesReady(readiness.getWsusAutomaticUpdatesReady())
                        .setReadinessRatio(readiness.getReadinessRatio())
                        .setEndpointReady(readiness.getReady())
                );
        // Raw values and repository details are added only for the extended report.
        if (setValues) {
            readinessDto.setValues(new ReadinessValuesDto()
                    .setHasSubscription(readiness.getHasSubscription())
                    .setHasUpdateServiceLocation(readiness.getHasUpdateServiceLocation())
                    .setPsExecPolicy(readiness.getPsExecPolicy())
                    .setPsVersion(readiness.getPsVersion())
                    .setWsusAutomaticUpdates(readiness.getWsusAutomaticUpdates())
                    .setWsusUrl(readiness.getWsusUrl())
                    .setRepositories(convertRepos(readiness.getRepositories())));
        }
        return readinessDto;
    }

    /**
     * Returns null for an endpoint missing from the batch, which the caller filters out.
     */
    private EndpointReadinessDto convertToEndpointReadinessStatusDto(EndpointReadiness readiness, Map<Long, EndpointServer> endpointServerMap) {
        EndpointServer endpointServer = endpointServerMap.get(readiness.getEndpointId());
        if (endpointServer == null) {
            return null;
        }
        String agentTaskItemStatus = getAgentTaskItemStatus(endpointServer);
        return new EndpointReadinessDto()
                .setEndpointId(readiness.getEndpointId())
                .setTaskItemStatus(agentTaskItemStatus);
    }

    /**
     * Maps the server's last agent task item to a coarse state. QUEUED and PENDING_APPROVAL mean
     * IN_PROGRESS; DONE, CANCELLED, FAILED and UNKNOWN mean COMPLETED; any other status, or no
     * item at all, gives null.
     */
    private String getAgentTaskItemStatus(EndpointServer endpointServer) {
        AgentTaskItem lastTaskItem = endpointServer.getLastTaskItem();
        String agentTaskItemStatus = null;
        if (lastTaskItem != null && lastTaskItem.getStatus() != null) {
            switch (lastTaskItem.getStatus()) {
                case QUEUED:
                case PENDING_APPROVAL:
                    agentTaskItemStatus = AutomationTaskActivityState.IN_PROGRESS.name();
                    break;
                case DONE:
                case CANCELLED:
                case FAILED:
                case UNKNOWN:
                    agentTaskItemStatus = AutomationTaskActivityState.COMPLETED.name();
                    break;
                default:
                    break;
            }
        }
        return agentTaskItemStatus;
    }

    /**
     * A null repository list stays null rather than becoming empty.
     */
    private Collection<ReadinessRepoDto> convertRepos(List<EndpointRepository> repositories) {
        if (repositories == null)
            return null;

        return repositories.stream()
                .map(r -> new ReadinessRepoDto()
                        .setRepoId(r.getRepoId())
                        .setEnabled(r.getEnabled())
                        .setNumPackages(r.getNumPackages())
                        .setHasUpdateInfo(r.getHasUpdateInfo())
                )
                .collect(Collectors.toList());
    }

    /**
     * Collects the distinct endpoint ids, reads all their servers in one call through the
     * unsecured read, and maps them by id for lookups during conversion.
     */
    private Map<Long, EndpointServer> getEndpointServers(List<EndpointReadiness> readinesses) {
        final HashSet<Long> epIds = readinesses.stream().
                mapToLong(EndpointReadiness::getEndpointId).
                collect(HashSet::new, HashSet::add, AbstractCollection::addAll);

        return endpointServerService.readNotSecured(epIds).stream().collect(Collectors.toMap(EndpointServer::getId, Function.identity()));
    }

    /**
     * Unlike the on-screen report, lastReported here is the last test time and epReady is the
     * readiness ratio; each criterion becomes a one-character mark. The computer is fetched before
     * the server check.
     */
    private EPReadinessReportDto convertToReportDtoForDownload(EndpointReadiness readiness, Map<Long, EndpointServer> endpointServers) {
        PgComputer computer = getComputer(readiness);
        EPReadinessReportDto dto = new EPReadinessReportDto();
        EndpointServer endpointServer = endpointServers.get(readiness.getEndpointId());
        if (endpointServer == null)
            return null;
        boolean connectorInstalled = VLinkStatus.INSTALLED.equals(endpointServer.getVlinkStatus());
        dto.setEpName(endpointServer.getName());
        // Group names are joined with commas; the value is null when the computer has no group
        // list.
        dto.setEpGroup(computer.getGroups() == null ? null : computer.getGroups().stream().map(ComputerGroup::getName).collect(Collectors.joining(",")));
        dto.setHostname(endpointServer.getHostName());
        dto.setConnectorSupported(connectorInstalled ? branoviaAgentFeatureSupportUtil.isPatchingReadiness(endpointServer.getVlinkFlagsAsList()) : null);
        dto.setConnectorCommunication(convertCriteria(readiness.getConnectorReady()));
        dto.setAdvReady(convertCriteria(readiness.getAdvisoriesReady()));
        dto.setPackagesSupport(convertCriteria(readiness.getPackagesReady()));
        dto.setRepoConfigured(convertCriteria(readiness.getRepositoryReady()));
        dto.setSubscription(convertCriteria(readiness.getSubscriptionReady()));
        dto.setWuaComm(convertCriteria(readiness.getWuaCommunicationReady()));
        dto.setWsusAutomaticUpdate(convertCriteria(readiness.getWsusAutomaticUpdatesReady()));
        dto.setPsPolicy(convertCriteria(readiness.getPsPolicyReady()));
        dto.setLastReported(readiness.getLastTimeTested());
        dto.setEpReady(readiness.getReadinessRatio());
        return dto;
    }

    /**
     * If the readiness came back without its computer, its second-level cache entry is evicted and
     * the row is read again so the computer is loaded from the database.
     */
    private PgComputer getComputer(EndpointReadiness readiness) {
        PgComputer computer = readiness.getComputer();
        if (computer == null) {
            em.getEntityManagerFactory().getCache().evict(EndpointReadiness.class, readiness.getId());
            EndpointReadiness notCachedReadiness = readinessRepository.getById(readiness.getId());
            computer = notCachedReadiness.getComputer();
        }
        return computer;
    }

    /**
     * READY becomes "V", NOT_READY becomes "X", any other status becomes "?", and null stays null.
     */
    private String convertCriteria(ReadinessCriteriaStatus criteria) {
        if (criteria == null)
            return null;
        switch (criteria) {
            case READY:
                return "V";
            case NOT_READY:
                return "X";
            default:
                return "?";
        }
    }

}
