/*
 * Records audit and event log entries through LogDao, then mirrors each one to the application
 * log, notifies the model-change informer with its id, and publishes a LogCreatedEvent. The public
 * logging methods differ only in whom they attribute: the logged-in user with a fallback to the
 * system user, the system user alone, or no user for connector events. All of them reach the DAO
 * through two overloads that call afterLogEntryCreated. The class also runs filtered, counted and
 * faceted queries through the query engine, returns oldest-first batches for truncation, and
 * serves byte ranges of the server's text log file.
 */
package com.branovia.core.auditing.services;

import com.google.common.base.Strings;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.auditing.repositories.LogRepository;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.dao.LogDao;
import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.AppUser;
import com.branovia.model.LogEntry;
import com.branovia.model.LogPortion;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.events.LogCreatedEvent;
import com.branovia.vmanage.server.service.QueryEngineUtil;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LogServiceImpl implements LogService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Bytes per log-file portion, used when the configured block size does not parse as an
     * integer.
     */
    private static final int DEFAULT_LOG_PORTION_SIZE = 100000;

    private LogRepository repository;

    private LogDao dao;

    private BranoviaProperties branoviaProperties;

    private QueryEngineService queryEngine;

    private AuthorizationService authorizationService;

    private TimeService timeService;

    private ModelChangeInformer eventGenerator;

    private ApplicationEventPublisher eventPublisher;

    private SystemUserService systemUserService;

    @Autowired
    public void setRepository(LogRepository repository) {
        this.repository = repository;
    }

    @Autowired
    public void setDao(LogDao dao) {
        this.dao = dao;
    }

    @Autowired
    public void setBranoviaProperties(BranoviaProperties branoviaProperties) {
        this.branoviaProperties = branoviaProperties;
    }

    @Autowired
    public void setQueryEngine(QueryEngineService queryEngine) {
        this.queryEngine = queryEngine;
    }

    @Autowired
    public void setAuthorizationService(@Lazy AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Autowired
    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    /**
     * Also injected as a lazy proxy, resolved when afterLogEntryCreated first uses it.
     */
    @Autowired
    public void setEventGenerator(@Lazy ModelChangeInformer eventGenerator) {
        this.eventGenerator = eventGenerator;
    }

    @Autowired
    public void setEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Autowired
    public void setSystemUserService(SystemUserService systemUserService) {
        this.systemUserService = systemUserService;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<LogEntry> readAllByMachineId(final MachineId machineId) {
        // The MachineId is split into uuid, discovery source name and core server id, matching the
        // repository's OR condition.
        return repository.findByVmUuidNotNullAndVmUuidAndVcenterNotNullAndVcenterOrCoreServerIdOrderByCreateDateDesc(machineId.getUuid(), machineId.getDiscoverySourceName(), machineId.getCoreServerId());
    }

    @Override
    @Transactional
    @PermitAll
    public void delete(List<LogEntry> toDelete) {
        repository.deleteAll(toDelete);
    }

    @Override
    @Transactional
    @PermitAll
    public LogEntry auditByLoggedInUser(String message) {
        // Delegates with empty details, so the logged-in user and system user fallback apply here
        // as well.
        return auditByLoggedInUser(message, "");
    }

    @Override
    @Transactional
    @PermitAll
    public LogEntry logServerStartup() {
        // Attributed to the logged-in user; if there is none, getUserAsString records a null user
        // name rather than failing.
        return log(LogLevel.INFO, Messages.message("service_server_started"), null, authorizationService.readLoggedInUser());
    }

    @Override
    @Transactional
    @PermitAll
    public LogEntry auditByLoggedInUser(String message, String details) {
        // Any exception, whether from resolving the user or from creating the entry, triggers one
        // retry attributed to the system user. An exception from that retry propagates to the
        // caller.
        try {
            return log(LogLevel.AUDIT, message, details, authorizationService.readLoggedInUser());
        } catch (Exception e) {
            logger.warn("Failed to log as logged in user: " + e.getMessage());
            logger.warn("Retrying as system user");
            return log(LogLevel.AUDIT, message, details, systemUserService.readSystemUser());
        }
    }

    /**
     * Failures are logged as warnings and swallowed, so callers never see an exception from this
     * variant.
     */
    @Override
    @Transactional
    @PermitAll
    public void logBySystemUser(LogLevel logLevel, String message, String details) {
        try {
            log(logLevel, message, details, systemUserService.readSystemUser());
        } catch (Exception e) {
            logger.warn("Failed to log as system user: " + e.getMessage());
        }
    }

    /**
     * Unlike the other entry points, this one has no transaction or security annotation of its
     * own. If the system-user retry also fails, its exception reaches the caller.
     */
    @Override
    public void logByCurrentUser(LogLevel logLevel, String message, String details) {
        try {
            log(logLevel, message, details, authorizationService.readLoggedInUser());
        } catch (Exception e) {
            logger.warn("Failed to log as current user: " + e.getMessage());
            logger.warn("Retrying as system user");
            log(logLevel, message, details, systemUserService.readSystemUser());
        }
    }

    @Transactional
    @PermitAll
    public LogEntry log(
            LogLevel level,
            String message,
            String details,
            AppUser appUser) {
        // Stamps the entry with TimeService's current date and leaves the machine, VM name and
        // category empty.
        return log(level, null, null, message, details, appUser, timeService.readCurrentDate(), null);
    }

    @Transactional
    @PermitAll
    public LogEntry log(
            LogLevel level,
            String vmName,
            MachineId machineId,
            String message,
            String details,
            AppUser appUser) {
        return log(level, vmName, machineId, message, details, appUser, timeService.readCurrentDate(), null);
    }

    @Override
    @Transactional
    @PermitAll
    public LogEntry logBySystemUser(
            LogLevel level,
            String vmName,
            MachineId machineId,
            String message,
            String details) {
        return log(level, vmName, machineId, message, details, systemUserService.readSystemUser(), timeService.readCurrentDate(), null);
    }

    /**
     * Agent task variant: it stores refId, action, agent and ticketId through the DAO's agent-task
     * factory. It goes through the same afterLogEntryCreated notifications, but the timestamp is
     * left to the DAO.
     */
    @Transactional
    @PermitAll
    public LogEntry log(
            LogLevel level,
            String message,
            String details,
            AppUser appUser,
            String refId,
            AgentTaskAction action,
            Agent agent,
            String vmName,
            MachineId machineId,
            String ticketId
    ) {
        LogEntry result = dao.createAgentTaskLogEntry(level, message, details, getUserAsString(appUser), refId, action, agent, vmName, machineId, ticketId);
        afterLogEntryCreated(result);
        return result;
    }

    @Override
    @Transactional
    @PermitAll
    public LogEntry logEventFromConnector(
            LogLevel level,
            String vmName,
            MachineId machineId,
            String message,
            String details,
            Date date,
            String category) {
        // No user is attributed, and the caller's date and category are stored as given, unlike
        // the other entry points, which take the date from TimeService.
        return log(level, vmName, machineId, message, details, null, date, category);
    }


    /**
     * A negative startByte returns the last portion of the file; otherwise it returns the range
     * starting at startByte. For a 250000-byte file with portion size 100000, an argument of -1
     * reads bytes 150000 to 250000 with the previous flag true. An argument of 200000 reads 200000
     * to 250000 with the next flag false.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public LogPortion readManagerLog(long startByte) throws IOException {
        int portionSize;
        try {
            portionSize = Integer.parseInt(branoviaProperties.getLoggingBlockSize());
        } catch (NumberFormatException e) {
            // numeric cannot be parsed, use defaults
            portionSize = DEFAULT_LOG_PORTION_SIZE;
        }

        // A configured source is opened as a file path; otherwise the path falls back to
        // vmanage.log under the servlet container's base directory.
        String logSource = branoviaProperties.getLoggingSource();
        if (Strings.isNullOrEmpty(logSource)) {
            // if no logging source is configured, use catalina logging instead
            logSource = System.getProperty("catalina.base").replace("\\", "/") + "/logs/vmanage.log";
        }

        try (RandomAccessFile data = new RandomAccessFile(logSource, "r")) {
            if (startByte < 0) {
                // if negative, this means "give me last X bytes"
                long pos = data.length() - portionSize;
                boolean hasPrev = true;

                // The file is shorter than one portion: for a 30000-byte file, pos becomes 0 and
                // the portion shrinks to 30000, so nothing comes before it.
                if (pos < 0) {
                    pos = 0;
                    portionSize = (int) data.length();
                    hasPrev = false;
                }

                data.seek(pos);
                byte[] buffer = new byte[portionSize];
                data.read(buffer, 0, portionSize);

                // The fourth flag is false because the tail of the file has nothing after it.
                return new LogPortion(pos, pos + portionSize, portionSize, false, hasPrev, new String(buffer, "utf-8"));
            } else {
                // return logs from startByte to startByte + portionSize
                long endPosition = startByte + portionSize;
                boolean hasNext = true;

                if (endPosition >= data.length()) {
                    // will go beyond the end of the file, so only send what we can
                    endPosition = Math.max(startByte, data.length());
                    hasNext = false;
                }

                data.seek(startByte);
                byte[] buffer = new byte[(int) (endPosition - startByte)];
                data.read(buffer, 0, (int) (endPosition - startByte));

                // The previous flag is true whenever the range does not start at byte 0. The
                // configured portion size is passed unchanged even when fewer bytes were read.
                return new LogPortion(startByte, endPosition, portionSize, hasNext, startByte > 0, new String(buffer, "utf-8"));
            }
        }
    }

    /**
     * Unlike the other query methods here, this one requires the VIEW_LOGS_AND_ALERTS authority.
     */
    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('VIEW_LOGS_AND_ALERTS')")
    public List<AgentTaskLogEntry> readByPageQuery(JsonQuery pageQuery) {
        TypedQuery<AgentTaskLogEntry> typedQuery = queryEngine.toTypedQuery(AgentTaskLogEntry.class, pageQuery);
        return typedQuery.getResultList();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<ColumnFacet> readColumnFacetList(JsonQuery pageQuery, List<String> columnKeysForFacets){
        List<ColumnFacet> facetsList = new ArrayList<>();

        // Runs one grouped count per requested column and keeps the facets in the same order as
        // columnKeysForFacets.
        for (String columnName : columnKeysForFacets){
            Map<String, Long> singleColumnFacetList = queryEngine.countGroupedByField(AgentTaskLogEntry.class, pageQuery, columnName);
            facetsList.add(QueryEngineUtil.convertMapToFacets(columnName, singleColumnFacetList));
        }

        return facetsList;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Long readTotalCountByFilter(JsonQuery filter){
        TypedQuery<Long> countEntries = queryEngine.countEntries(AgentTaskLogEntry.class, filter);
        // The count query yields a single row, whose first element is returned as the total.
        return countEntries.getResultList().get(0);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public long countLogins() {
        // Counts only entries whose message is exactly "Logged in".
        return repository.countByMessage("Logged in");
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public long count() {
        return repository.count();
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<LogEntry> readByCategoryAndOlderThanCreationDate(final List<String> truncatedCategories,
                                                                 final Date limitDate,
                                                                 int limit) {
        // Null categories are rejected explicitly. An empty list passes this check and goes
        // straight to the IN query.
        if(truncatedCategories == null) {
            throw new IllegalArgumentException("Categories argument cannot be null");
        }

        // First page only, ascending by createDate, so at most limit of the oldest matching
        // entries are returned.
        Pageable page = getPageableWithCreateDateSort(0, limit, Sort.Direction.ASC);
        String[] categories = truncatedCategories.toArray(new String[truncatedCategories.size()]);
        Page<LogEntry> result = repository.findByCategoryInAndBeforeCreationDate(categories, limitDate, page);

        return result.getContent();
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<LogEntry> readAllByLimit(final int limit) {
        // Same oldest-first paging without any filter; this is the truncator's fallback pass.
        Pageable page = getPageableWithCreateDateSort(0, limit, Sort.Direction.ASC);
        Page<LogEntry> result = repository.findAll(page);
        return result.getContent();
    }

    private Pageable getPageableWithCreateDateSort(int page, int limit, Sort.Direction direction) {
        // Sorts on the entity property createDate; page is zero-based.
        return PageRequest.of(page, limit, Sort.by(direction, "createDate"));
    }

    private LogEntry log(
            LogLevel level,
            String vmName,
            MachineId machineId,
            String message,
            String details,
            AppUser appUser,
            Date date,
            String category) {
        // The DAO creates the entry. The user is stored as a full-name string, or null when there
        // is no user.
        LogEntry result = dao.createLogEntry(level, vmName, machineId, message, details, getUserAsString(appUser), date, category);
        afterLogEntryCreated(result);
        return result;
    }

    /**
     * ERROR and WARN map to the matching logger levels; every other level, including AUDIT, and a
     * null level go to info.
     */
    private void logToApplicationLog(LogEntry result) {
        if (result.getLevel() != null) {
            switch (result.getLevel()) {
                case ERROR: {
                    logger.error(result.toString());
                    break;
                }
                case WARN: {
                    logger.warn(result.toString());
                    break;
                }
                default: {
                    logger.info(result.toString());
                }
            }
        } else {
            logger.info(result.toString());
        }
    }

    private String getUserAsString(AppUser user) {
        String result = null;
        if (user != null) {
            result = user.getFullName();
        }
        return result;
    }

    /**
     * The entry must already have an id from the DAO, because the refresh event carries it as the
     * single ADDED log id. The application log is written first, then the model-change informer is
     * notified, then the Spring event is published.
     */
    private void afterLogEntryCreated(LogEntry result) {
        logToApplicationLog(result);
        DefaultRefreshDetailsEvent eventDetailsEvent = new DefaultRefreshDetailsEvent(RefreshEventType.LOGS, RefreshEventDetails.RefreshDetailsEventType.ADDED, new long[]{result.getId()});
        eventGenerator.modelChanged(eventDetailsEvent);
        eventPublisher.publishEvent(new LogCreatedEvent(this, result));
    }

}
