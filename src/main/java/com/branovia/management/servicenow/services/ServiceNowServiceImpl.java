/*
 * Connects the application's ticket workflow to ServiceNow through ServiceNowClient, and keeps a
 * local cache of configuration items (CIs) in ConfigurationItemRepository. Nearly every operation
 * calls read() to build a fresh ServiceNowConfig from BranoviaProperties, so property changes show
 * up on the next call. Creating or updating a ticket runs through createOrReopen, which fills
 * field values in updateProperties and then sends them in handleCreateOrUpdateTicket, where
 * connect timeouts are retried. CI lookups run from readCiByNames through fetchCiFromItsm,
 * groupNames and buildQueries to processCiItems and persistOrUpdate, and cleanUpOutdated then
 * deletes stale rows. The shared lastCiSync timestamp decides when the cache is refreshed.
 */
package com.branovia.management.servicenow.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;
import com.branovia.management.externaltickets.exceptions.TicketImportStateError;
import com.branovia.management.externaltickets.services.ItsmCiMapper;
import com.branovia.management.externaltickets.services.NameIpSysId;
import com.branovia.management.servicenow.entities.ItsmConfigurationItem;
import com.branovia.management.servicenow.entities.ServiceNowConfig;
import com.branovia.management.servicenow.management.client.ServiceNowClient;
import com.branovia.management.servicenow.repositories.ConfigurationItemRepository;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.HostnameUtil;
import com.branovia.utils.HttpUtils;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A singleton whose only mutable state is lastCiSync, which all callers of readCiByNames share.
 * Everything else is read from properties on each call.
 */
@Service
public final class ServiceNowServiceImpl implements ServiceNowService {

    /* ********************** CONSTANTS ********************** */
    static final int CI_MIN_LIST_REFRESH_SEC = 60;
    /**
     * Together with CI_MIN_LIST_REFRESH_SEC (60 s), this sets the cache timing in readCiByNames. A
     * cache older than one hour is refreshed in full. A name missing from a cache more than 60
     * seconds old triggers a targeted refetch.
     */
    static final int CI_MAX_LIST_REFRESH_SEC = 60 * 60;
    /**
     * Key in the upload-table response that holds the sys_id of the record the import created.
     * Non-template creates read it before falling back to sys_id.
     */
    static final String TARGET_SYS_ID = "sys_target_sys_id";
    private static final String SYSTEM_ID_ATTRIBUTE = "sys_id";
    private static final String NUMBER_ATTRIBUTE = "number";
    /**
     * Prefix shared by the template lookup errors in convertTemplateNameToSysId. The two messages
     * below add the specific reason to it.
     */
    private static final String FAILED_FETCH_MSG = "Failed to fetch template system ID by name.";
    private static final String NO_SYS_ID_MSG = FAILED_FETCH_MSG + " 'sys_id' not found in result.";
    private static final String EMPTY_RESULT_MSG = FAILED_FETCH_MSG + " Empty result.";

    /* ********************** ATTRIBUTES ********************** */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Null until the first fetch, which makes the first readCiByNames call refresh the cache.
     * fetchCiFromItsm resets it after every fetch, including partial ones.
     */
    private AtomicReference<Date> lastCiSync = new AtomicReference<>();
    /**
     * Inside the brackets the commas are literal characters, so as written this accepts hex digits
     * and commas. convertTemplateNameToSysId pairs it with a length check of at least 32.
     */
    private Pattern sysIdPattern = Pattern.compile("[a-f,A-F,0-9]+");
    /**
     * cutName truncates CI names to this length before they are stored.
     */
    private final int CI_NAME_LEN = 256;

    /* ********************** DEPENDENCIES ********************** */
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private ServiceNowClient serviceNowClient;
    @Autowired
    private HttpUtils httpUtils;
    /**
     * Chosen by qualifier through the setter below and handed out unchanged by getItsmCiMapper.
     */
    private ItsmCiMapper serviceNowCiMapper;
    private ConfigurationItemRepository configurationItemRepository;
    private TimeService timeService;

    /* ********************** SETTERS ************************/
    @Autowired
    @Qualifier("serviceNowCiMapper")
    public void setServiceNowCiMapper(ItsmCiMapper serviceNowCiMapper) {
        this.serviceNowCiMapper = serviceNowCiMapper;
    }

    @Autowired
    public void setConfigurationItemRepository(ConfigurationItemRepository configurationItemRepository) {
        this.configurationItemRepository = configurationItemRepository;
    }

    @Autowired
    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    /* ********************** METHODS ********************** */
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional
    public void setup() throws BranoviaException {
        final ServiceNowConfig configurations = read();
        // Returns quietly without touching the client when both the activity and the remediation
        // integrations are off.
        if (!configurations.isEnabled() && !configurations.isRemediationPlanEnabled()) {
            return;
        }
        final String clientName = readName();
        if (logger.isInfoEnabled()) {
            logger.info(clientName + " Activity (" + configurations.isEnabled() + ")/Remediation (" + configurations.isRemediationPlanEnabled() + ") integration is enabled. User \"" + configurations.getUserName() + "\" will create/poll tickets on/from host " + configurations.getHostUrl());
        }
        // Called only after the enabled check passes, so a disabled configuration never reaches
        // the client.
        serviceNowClient.setup(configurations, clientName);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public ServiceNowConfig read() {
        // Builds a new object on every call, including both the ServiceNow and proxy passwords in
        // plain form. readConfigurations masks those passwords on its own copy before exposing it.
        return new ServiceNowConfig()
                .setEnabled(branoviaProperties.getServiceNowEnabled())
                .setRemediationPlanEnabled(branoviaProperties.getServiceNowRemediationPlanEnabled())
                .setAssigneeUserName(branoviaProperties.getServiceNowAssigneeUserName())
                .setHostUrl(branoviaProperties.getServiceNowHostUrl())
                .setUserName(branoviaProperties.getServiceNowUserName())
                .setPassword(branoviaProperties.getServiceNowPassword())
                .setCorrelationIdField(branoviaProperties.getServiceNowCorrelationIdField())
                .setCorrelationIdFieldUpload(
                        branoviaProperties.getServiceNowCorrelationIdFieldUpload())
                .setShortDescriptionField(branoviaProperties.getServiceNowShortDescriptionField())
                .setDescriptionField(
                        branoviaProperties.getServiceNowDescriptionField())
                .setRiskField(branoviaProperties.getServiceNowRiskField())
                .setAssigneeField(branoviaProperties.getServiceNowAssigneeField())
                .setRiskVeryHighValues(branoviaProperties.getServiceNowRiskVeryHighValues())
                .setRiskHighValues(branoviaProperties.getServiceNowRiskHighValues())
                .setRiskModerateValues(branoviaProperties.getServiceNowRiskModerateValues())
                .setRiskLowValues(branoviaProperties.getServiceNowRiskLowValues())
                .setRiskNoneValues(branoviaProperties.getServiceNowRiskNoneValues())
                .setRiskValue(branoviaProperties.getServiceNowRiskValue())
                .setTable(branoviaProperties.getServiceNowTable())
                .setUploadTable(branoviaProperties.getServiceNowUploadTable())
                .setPollingIntervalMinutes(
                        branoviaProperties.getServiceNowPollingIntervalMinutes())
                .setApprovalTimeoutHours(
                        branoviaProperties.getServiceNowApprovalTimeoutHours())
                .setApprovalField(branoviaProperties.getServiceNowApprovalField())
                .setStateField(branoviaProperties.getServiceNowStateField())
                .setSysIdField(branoviaProperties.getServiceNowSysIdField())
                .setRejectedValues(branoviaProperties.getServiceNowApprovalRejectValues())
                .setPendingValues(branoviaProperties.getServiceNowApprovalPendingValues())
                .setApprovedValues(branoviaProperties.getServiceNowApprovalApprovedValues())
                .setProxyEnabled(branoviaProperties.isProxyItsmEnabled())
                .setProxyHost(branoviaProperties.getProxyHost())
                .setProxyPort(branoviaProperties.getProxyPort())
                .setProxyUsername(branoviaProperties.getProxyUsername())
                .setProxyPassword(branoviaProperties.getProxyPassword())
                .setCmdbCiSysparmLimit(branoviaProperties.getCmdbCiSysparmLimit())
                .setCiTable(branoviaProperties.getServiceNowCiTable());
    }

    /**
     * Resolves CI names to name, IP list and sys_id from the local cache, refreshing from
     * ServiceNow when the cache is stale or a name is missing. After a targeted refetch the whole
     * lookup runs again.
     */
    @Override
    @PermitAll
    @Transactional
    public List<NameIpSysId> readCiByNames(final Set<String> ciNames) throws IOException {

        // Read once per call so both age checks compare against the same instant.
        final Date now = timeService.readCurrentDate();
        Date lastSync = lastCiSync.get();
        // Full refresh when no sync has happened yet or the last one is over an hour old. Example:
        // last sync 10:00:00, now 11:00:01; 10:00:00 + 3600 s = 11:00:00, which is before now, so
        // it fetches.
        if (lastSync == null || DateUtils.addSeconds(lastSync, CI_MAX_LIST_REFRESH_SEC).before(now)) {
            fetchCiFromItsm(ciNames);
        }
        final List<ItsmConfigurationItem> ciList = new LinkedList<>();
        final Set<String> notMatched = new HashSet<>();
        for (String name : ciNames) {
            // Spring Data's Like keyword uses the argument as the pattern exactly as given.
            // Without '%' this is a case-insensitive exact match, and any '%' or '_' inside a name
            // acts as a wildcard.
            final List<ItsmConfigurationItem> ciResult = configurationItemRepository.findByNameLikeIgnoreCase(name.toLowerCase());
            // lastCiSync is non-null here because a null value forced the fetch above. Within 60
            // seconds of a sync a miss is accepted and the name is left out. Example: sync at
            // 10:00:00, now 10:00:30, so nothing is refetched.
            if (ciResult.isEmpty() && DateUtils.addSeconds(lastCiSync.get(), CI_MIN_LIST_REFRESH_SEC).before(now)) {
                notMatched.add(name);
            } else {
                ciList.addAll(ciResult);
            }
        }

        final boolean notAllMatched = !notMatched.isEmpty();
        if (notAllMatched) {
            // Refetches only the unmatched names. This also moves lastCiSync to the current time.
            fetchCiFromItsm(notMatched);
        }

        return notAllMatched ?
                readCiByNames(ciNames) :
                ciList.stream()
                        .map(ci -> new NameIpSysId(
                                ci.getName(),
                                Arrays.asList(ci.getIp().split(",")),
                                ci.getSysId()
                        ))
                        .collect(Collectors.toList());
    }

    /**
     * Runs in one of two modes. Fetch-by-names queries only prefixes of the given names. The other
     * mode pulls the full list, narrowed only by the custom query.
     */
    private void fetchCiFromItsm(Set<String> ciNames) throws IOException {

        Set<String> names = null;
        // A single timestamp stamps every row saved or touched in this fetch. cleanUpOutdated then
        // treats older rows as gone from ServiceNow.
        final Long updateTime = timeService.readCurrentTimeMs();
        if (branoviaProperties.isServiceNowCiListFetchByNames()) {
            // Grouping caps the number of prefixes. buildQueries then packs them into OR queries
            // of bounded size.
            names = groupNames(ciNames);
            for (String query : buildQueries(names)) {
                // The client passes lists of item maps to processCiItems. The callback's return
                // value is true in every case here.
                serviceNowClient.getConfigurationItems(appendCustomQuery(query), items -> processCiItems(items, updateTime));
            }
        } else {
            serviceNowClient.getConfigurationItems(appendCustomQuery(null), items -> processCiItems(items, updateTime));
        }

        // Must run after every query has finished. Otherwise rows not yet re-stamped by a later
        // query would be deleted.
        cleanUpOutdated(names, updateTime);
        // Stores the time after the fetch, not updateTime, so the 60-second and one-hour windows
        // start when the fetch ends.
        lastCiSync.set(timeService.readCurrentDate());
    }

    /**
     * With null names (full mode) every row older than updateTime is removed. Otherwise only stale
     * rows whose names start with one of the queried prefixes are removed, so cached CIs outside
     * those prefixes stay.
     */
    private void cleanUpOutdated(Set<String> names, Long updateTime) {
        if (names == null) {
            configurationItemRepository.deleteOlderThen(updateTime);
        } else {
            for (String nameStart : names) {
                configurationItemRepository.deleteWithNameStartsAndOlderThen(nameStart, updateTime);
            }
        }
    }

    /**
     * Joins with '^', the AND operator in ServiceNow encoded queries. Example: "nameSTARTSWITHweb"
     * plus "active=true" gives "nameSTARTSWITHweb^active=true". If both are blank the query is
     * returned as is, which may be null.
     */
    private String appendCustomQuery(String query) {
        final String customQuery = branoviaProperties.getCmdbCiSysparmQuery();
        if (StringUtils.isBlank(customQuery)) {
            return query;
        }
        if (StringUtils.isBlank(query)) {
            return customQuery;
        }
        return query + "^" + customQuery;
    }

    private boolean processCiItems(final List<Map<String, Object>> itemList, Long updateTime) {
        final boolean compareName = branoviaProperties.isServiceNowCiCompareName();
        final boolean compareIp = branoviaProperties.isServiceNowCiCompareIp();
        // The counter gives each item its position, and dividing by 20000 buckets the items.
        // Example: 45000 items form chunks 0, 1 and 2 with 20000, 20000 and 5000 items, so there
        // are three findBySysIdIn calls instead of one huge IN list.
        AtomicInteger index = new AtomicInteger();
        Map<String, ItsmConfigurationItem> persistedItems = new HashMap<>();
        // Look up already persisted items in chunks of 20000 sys ids
        itemList.stream().collect(Collectors.groupingBy(
                o -> index.getAndIncrement() / 20000,
                Collectors.toList()
        ))
                .forEach((chunk, items) ->
                        configurationItemRepository.findBySysIdIn(items.stream().map(item -> item.get("sys_id").toString()).collect(Collectors.toList()))
                                .forEach(itsmConfigurationItem -> persistedItems.put(itsmConfigurationItem.getSysId(), itsmConfigurationItem)));

        // When name or IP comparison is enabled, items with a blank value in that field are
        // skipped. Each remaining item becomes a new entity carrying updateTime, and
        // persistOrUpdate decides whether to save it or merge it into the loaded row.
        itemList.stream()
                .filter(item -> (!compareName || !StringUtils.isBlank(item.get("name").toString())) &&
                        (!compareIp || !StringUtils.isBlank(item.get("ip_address").toString())))
                .map(item -> new ItsmConfigurationItem()
                        .setSysId(item.get("sys_id").toString())
                        .setName(cutName(item.get("name").toString()))
                        .setIp(normalizeIp(item.get("ip_address").toString()))
                        .setLastUpdated(updateTime))
                .forEach(item -> persistOrUpdate(item, persistedItems));

        return true;
    }

    private String normalizeIp(String ipAddress) {
        return ipAddress.replaceAll("\\s+", "").replaceAll(";", ",");
    }

    private String cutName(String name) {
        if (name.length() > CI_NAME_LEN) {
            return name.substring(0, CI_NAME_LEN);
        }
        return name;
    }

    /**
     * Shortens lower-cased names into shared prefixes until there are no more than the configured
     * chunk size, so fewer STARTSWITH clauses are needed. Example: {alpha1, alpha2, beta1} with
     * chunk size 2 and minLen 5 is cut to {alpha, beta1}, and the loop stops because the size is
     * now 2.
     */
    Set<String> groupNames(Set<String> ciNames) {
        // The shortest name's length is the first cut length, so the first pass never shortens the
        // shortest name. For an empty set this is Integer.MAX_VALUE and the loop does not run.
        final int minLen = ciNames.stream()
                .map(String::length)
                .reduce(Integer.MAX_VALUE, (a, b) -> Math.min(a, b));

        Set<String> groupedNames = ciNames.stream().map(String::toLowerCase).collect(Collectors.toSet());
        final int serviceNowCiListChunkSize = branoviaProperties.getServiceNowCiListChunkSize();
        Set<String> lastChangedGroupNames = groupedNames;
        // Each pass cuts the previous result one character shorter. It stops once the set fits or
        // the length reaches 0, so prefixes keep at least one character.
        for (int namesLen = minLen, prevSize = groupedNames.size();
             groupedNames.size() > serviceNowCiListChunkSize && namesLen > 0; namesLen--) {
            groupedNames = cutAndGroupNames(groupedNames, namesLen);
            final int lastSize = groupedNames.size();
            // Only a pass that actually merged names is kept. Passes that shrink nothing leave the
            // returned set unchanged.
            if (lastSize < prevSize) {
                lastChangedGroupNames = groupedNames;
                prevSize = lastSize;
            }
        }
        // If no pass merged anything, this is the plain lower-cased input set.
        return lastChangedGroupNames;
    }

    /**
     * Packs names into encoded queries of at most serviceNowCiQueryNamesNumber OR-ed STARTSWITH
     * clauses, so that number must be positive. Example: [web, db, app] with 2 gives
     * "nameSTARTSWITHweb^ORnameSTARTSWITHdb" and "nameSTARTSWITHapp".
     */
    List<String> buildQueries(Collection<String> names) {

        logger.info("Grouped names: " + String.join(",", names));
        final int serviceNowCiQueryNamesNumber = branoviaProperties.getServiceNowCiQueryNamesNumber();
        List<String> nameQry = new LinkedList<>();
        final List<String> nameQrys = new LinkedList<>();

        int i = 0;
        for (String name : names) {
            nameQry.add("nameSTARTSWITH" + name);
            i++;
            if (i % serviceNowCiQueryNamesNumber == 0) {
                nameQrys.add(String.join("^OR", nameQry));
                nameQry = new LinkedList<>();
            }
        }
        // Flushes the last partial group, so a remainder smaller than the group size still gets a
        // query.
        if (!nameQry.isEmpty()) {
            nameQrys.add(String.join("^OR", nameQry));
        }

        return nameQrys;
    }

    /**
     * Collecting into a set merges names that become equal after cutting, which is how groupNames
     * shrinks.
     */
    private Set<String> cutAndGroupNames(Collection<String> names, final int len) {
        return names.stream().map(name -> name.length() > len ? name.substring(0, len) : name)
                .collect(Collectors.toSet());
    }

    /**
     * New sys_ids are saved. A known row is changed in place and not passed to save, so its
     * changes persist only if the entity is managed by the surrounding transaction.
     */
    private void persistOrUpdate(ItsmConfigurationItem ci, Map<String, ItsmConfigurationItem> itemCache) {
        final String sysId = ci.getSysId();
        final ItsmConfigurationItem persisted = itemCache.get(sysId);
        if (persisted == null) {
            configurationItemRepository.save(ci);
        } else {
            if (!Objects.equals(persisted.getName(), ci.getName())) {
                persisted.setName(ci.getName());
            }
            if (!Objects.equals(persisted.getIp(), ci.getIp())) {
                persisted.setIp(ci.getIp());
            }
            // lastUpdated is always refreshed, even when nothing else changed, so cleanUpOutdated
            // does not delete the row.
            persisted.setLastUpdated(ci.getLastUpdated());
        }
    }

    /**
     * forRP is not used. A null sysId selects creation, and a non-null templateId selects creation
     * from a standard template instead of the upload table.
     */
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional
    public String createTicket(final String correlationId,
                               final String description,
                               final String shortDescription,
                               final Map<String, Object> ticketProperties,
                               final boolean forRP,
                               String templateId) throws BranoviaException, TicketImportStateError {

        return createOrReopen(correlationId, description, shortDescription, ticketProperties,
            null, templateId);
    }

    /**
     * Looks the ticket up by correlation id, appends the new description after the old one and
     * forces the state field to "-4". ticketId and forRP are not used.
     */
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional
    public String reopenTicket(final String correlationId,
                               final String description,
                               final String shortDescription,
                               final Map<String, Object> ticketProperties,
                               final boolean forRP,
                               String ticketId) throws IOException, BranoviaException, TicketImportStateError {

        return updateTicket(correlationId, description, shortDescription,
            ticketProperties, false, "-4");
    }

    /**
     * Returns null when no ticket matches the correlation id or the match has no sys_id. A
     * non-null ticketProperties map from the caller is modified in place.
     */
    private String updateTicket(final String correlationId,
                                String description,
                                final String shortDescription,
                                Map<String, Object> ticketProperties,
                                boolean prependDesc,
                                String stateField) throws IOException, BranoviaException, TicketImportStateError {

        final BranoviaHttpResponse<Map<String, Object>> ticket = serviceNowClient.findTicketByCorrelationId(
                correlationId, "update ticket");

        if (ticket == null) {
            return null;
        }

        final ServiceNowConfig configurations = read();
        final Map<String, Object> body = ticket.getBody();
        final String sysId = getTicketAttr(body, configurations.getSysIdField());
        if (StringUtils.isBlank(sysId)) {
            return null;
        }

        if (ticketProperties == null) {
            ticketProperties = new HashMap<>();
        }

        // A null state, used by the public updateTicket, leaves the state field out of the update.
        if (!StringUtils.isEmpty(stateField)) {
            ticketProperties.put(configurations.getStateField(), stateField);
        }

        // Merges the new description with the existing one. Example: existing "A", new "B" gives
        // "A\nB", or "B\nA" when prependDesc is true. A blank new description leaves the field
        // unset.
        if (!StringUtils.isBlank(description)) {
            final String existingDesc = getTicketAttr(body, configurations.getDescriptionField());
            if (!StringUtils.isBlank(existingDesc)) {
                if (prependDesc) {
                    description = description + "\n" + existingDesc;
                } else {
                    description = existingDesc + "\n" + description;
                }
            }
        }

        // Passing the found sysId sends this through the update branch of
        // handleCreateOrUpdateTicket.
        return createOrReopen(correlationId, description, shortDescription,
            ticketProperties, sysId, null);
    }

    /**
     * Same as reopen but without a state change. forRP and ticketId are not used.
     */
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional
    public String updateTicket(String correlationId, String description, String shortDescription,
                               Map<String, Object> ticketProperties, boolean prependDesc,
                               boolean forRP, String ticketId)
            throws IOException, BranoviaException, TicketImportStateError {

        return updateTicket(correlationId, description, shortDescription, ticketProperties,
            prependDesc, null);
    }

    /**
     * Returns null for a missing key, otherwise the value's string form.
     */
    private String getTicketAttr(final Map<String, Object> body, final String attr) {
        final Object obj = body.get(attr);
        return obj == null ? null : obj.toString();
    }

    @PermitAll
    @Transactional(readOnly = true)
    public TicketingProviderConfigurations readConfigurations() {
        // Masks the copy returned here only, since read() builds a new object on each call.
        return read().setPassword("*******").setProxyPassword("*******");
    }

    /**
     * A null lookup result or an HTTP 404 gives NOT_FOUND, a 2xx status is resolved from the
     * approval field, and any other status gives UNKNOWN.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public ExternalTicketStatus readStatus(final String correlationId, String ticketId) throws IOException {

        final BranoviaHttpResponse<Map<String, Object>> response = serviceNowClient.findTicketByCorrelationId(correlationId, "read status");

        if (response == null) {
            return new ExternalTicketStatus().setStatus(ExternalTicketStatus.Status.NOT_FOUND);
        }

        ExternalTicketStatus result =
                new ExternalTicketStatus().setStatus(ExternalTicketStatus.Status.UNKNOWN);
        if (httpUtils.isSuccessfulStatusCode(response.getStatusCode())) {
            result = resolveSuccessfulResponseStatus(response.getBody());
        } else if (response.getStatusCode() == HttpStatus.NOT_FOUND.value()) {
            result = new ExternalTicketStatus().setStatus(ExternalTicketStatus.Status.NOT_FOUND);
        }
        return result;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public String readName() {
        // Used as the client name in setup and its log line.
        return "ServiceNow";
    }

    /**
     * The approval value is checked against the rejected, approved and pending lists in that
     * order, so a value listed twice resolves to the first match. An unmatched value stays UNKNOWN
     * and is logged. The displayable id comes from the ticket's "number".
     */
    private ExternalTicketStatus resolveSuccessfulResponseStatus(
            final Map<String, Object> ticket) {

        ExternalTicketStatus.Status status = ExternalTicketStatus.Status.UNKNOWN;

        final ServiceNowConfig serviceNow = read();
        final String approvalStatus = ticket.get(serviceNow.getApprovalField()).toString();

        if (serviceNow.getRejectedValues().contains(approvalStatus)) {
            status = ExternalTicketStatus.Status.REJECTED;
        } else if (serviceNow.getApprovedValues().contains(approvalStatus)) {
            status = ExternalTicketStatus.Status.APPROVED;
        } else if (serviceNow.getPendingValues().contains(approvalStatus)) {
            status = ExternalTicketStatus.Status.PENDING;
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("Failed to resolve the status of ticket " + ticket +
                        " on \"Service Now\".  Retrieved status is " + approvalStatus);
            }
        }

        return
                new ExternalTicketStatus()
                        .setStatus(status)
                        .setDisplayableId(extractNumberFromASuccessfulResponse(ticket));
    }

    /**
     * Chooses among three calls: create through the upload table (expects 201), create from a
     * template (expects 200) or update by sysId (expects 200). Any other status raises
     * BranoviaException.
     */
    private String handleCreateOrUpdateTicket(
            Map<String, Object> ticketProperties, final String sysId, String templateSysId)
            throws BranoviaException, TicketImportStateError {

        // Only connect timeouts use up a retry. Any other IOException ends the attempt at once
        // with an BranoviaException.
        int retriesLeft = 3;

        String systemID = null;
        final boolean create;
        final String action;
        final int successStatus;
        final boolean createWithTemplate = templateSysId != null;
        if (sysId == null) {
            create = true;
            action = "create";
            successStatus = createWithTemplate ? HttpStatus.OK.value() :
                    HttpStatus.CREATED.value();
        } else {
            create = false;
            action = "update";
            successStatus = HttpStatus.OK.value();
        }

        // Example: three connect timeouts in a row leave retriesLeft at 2, then 1, then 0, ending
        // the loop with a timeout error. The ConnectTimeoutException catch must come before the
        // IOException catch because it is a subclass.
        do {
            try {
                final BranoviaHttpResponse<Map<String, Object>> response =
                        create ?
                                (createWithTemplate ?
                                        serviceNowClient.createWithStandardTemplate(templateSysId,
                                                ticketProperties) :
                                        serviceNowClient.createTicketViaUploadTable(ticketProperties)
                                ) :
                                serviceNowClient.updateTicket(sysId, ticketProperties,
                                        "update ticket");

                if (response.getStatusCode() == successStatus) {
                    if (!createWithTemplate) {
                        // Template creates skip the import-set target id and read sys_id directly.
                        // Other creates fall back to sys_id when no target id is present.
                        systemID = extractValue(response.getBody().get(TARGET_SYS_ID));
                    }
                    if (systemID == null) {
                        systemID = extractValue(response.getBody().get(SYSTEM_ID_ATTRIBUTE));
                    }
                    final String serviceNowImportStateField =
                            branoviaProperties.getServiceNowImportStateField();
                    // Runs before the null id check, so an import state starting with "error" (any
                    // case) is reported even when no sys_id came back.
                    if (serviceNowImportStateField != null) {
                        final Object importStateObj = response.getBody().get(serviceNowImportStateField);
                        if (importStateObj != null) {
                            String importState = importStateObj.toString();
                            if (importState.toLowerCase().startsWith("error")) {
                                throw new TicketImportStateError(systemID, importState);
                            }
                        }
                    }
                    if (systemID == null) {
                        throw new BranoviaException(Messages.message("service_now_unexpected_code",
                                Integer.toString(response.getStatusCode())));
                    }
                } else if (response.getStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
                    throw new BranoviaException(Messages.message(create ?
                            "service_now_unauthorized_on_creation" : "service_now_unauthorized_on_update"));
                } else {
                    throw new BranoviaException(Messages.message("service_now_unexpected_code",
                            Integer.toString(response.getStatusCode())));
                }
            } catch (ConnectTimeoutException e) {
                retriesLeft--;
                if (logger.isWarnEnabled()) {
                    logger.warn("Failed to " + action + " a ticket in 'Service Now' due to a " +
                            "connection timeout.  " + retriesLeft + " retries left.");
                }
            } catch (IOException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("Couldn't " + action + " a ticket in 'Service Now' due to " +
                            e.getMessage());
                }
                throw new BranoviaException(Messages.message(create ?
                        "service_now_network_problems_when_creating_ticket" :
                        "service_now_network_problems_when_updating_ticket"));
            }

        } while (systemID == null && retriesLeft > 0);

        // Reaching here with a null id means the retries ran out, because every other failure path
        // throws inside the loop.
        if (systemID == null && retriesLeft == 0) {
            throw new BranoviaException(Messages.message(create ?
                    "service_now_connection_timeout_when_creating_ticket" :
                    "service_now_connection_timeout_when_updating_ticket"));
        }

        if (logger.isInfoEnabled()) {
            logger.info("Ticket " + action + " was finalized " + systemID + " in 'Service Now'");
        }

        return systemID;
    }

    private String createOrReopen(final String correlationId,
                                  final String description,
                                  final String shortDescription,
                                  final Map<String, Object> ticketProperties,
                                  final String sysId,
                                  String templateSysId) throws BranoviaException, TicketImportStateError {

        // The filled property map is the same map the caller passed in whenever that map was
        // non-null.
        final Map<String, Object> updatedTicketProperties =
                updateProperties(correlationId, description, shortDescription, ticketProperties,
                        sysId, templateSysId != null);

        return handleCreateOrUpdateTicket(updatedTicketProperties, sysId, templateSysId);
    }

    /**
     * Template requests use fixed ServiceNow field names. Other requests use the configured field
     * names.
     */
    private Map<String, Object> updateProperties(final String correlationId,
                                                 final String description,
                                                 final String shortDescription,
                                                 final Map<String, Object> properties,
                                                 final String sysId, final boolean useTemplate) {

        final ServiceNowConfig configurations = read();

        final Map<String, Object> ticketProperties =
                properties == null ? new HashMap<>() : properties;
        if (StringUtils.isNotBlank(correlationId)) {
            // Only a non-template create uses the upload-table correlation field. Updates and
            // template creates use the regular correlation field.
            ticketProperties.put((sysId == null && !useTemplate ?
                            configurations.getCorrelationIdFieldUpload() :
                            configurations.getCorrelationField()),
                    correlationId);
        }

        if (StringUtils.isNotBlank(shortDescription)) {
            ticketProperties.put((useTemplate ? "short_description" :
                            configurations.getShortDescriptionField()),
                            shortDescription);
        }
        if (StringUtils.isNotBlank(description)) {
            ticketProperties.put((useTemplate ? "description" :
                            configurations.getDescriptionField()),
                    description);
        }

        final String riskValue = configurations.getRiskValue();
        // Template requests get "risk" only when a value is configured. Non-template requests
        // always get the configured risk field, falling back to "2".
        if (StringUtils.isNotBlank(riskValue) && useTemplate) {
            ticketProperties.put("risk", riskValue);
        }
        if (!useTemplate) {
            ticketProperties.put(configurations.getRiskField(),
                    (StringUtils.isNotBlank(riskValue) ? riskValue : "2"));
        }

        if (StringUtils.isNotBlank(configurations.getAssigneeUserName())) {
            ticketProperties.put((useTemplate ? "assigned_to" :
                            configurations.getAssigneeField()),
                            configurations.getAssigneeUserName());
        }
        final String cmdb_ci = (String) ticketProperties.get("cmdb_ci");
        // When enabled, the first CI whose name starts with the host name prefix replaces the
        // given cmdb_ci value. A failed lookup is logged and the original value kept.
        if (cmdb_ci != null && branoviaProperties.isServiceNowCmdbCiMatchWithQuery()) {
            try {
                serviceNowClient.getConfigurationItems(appendCustomQuery("nameSTARTSWITH" + HostnameUtil.getHostNamePrefix(cmdb_ci)),
                        items -> {
                            items.stream()
                                    .map(item -> item.get("name"))
                                    .filter(Objects::nonNull)
                                    .findFirst()
                                    .ifPresent(matchedName -> ticketProperties.put("cmdb_ci", matchedName));
                            return true;
                });
            } catch (IOException e) {
                logger.error("Failed matching CI item by query", e);
            }
        }

        return ticketProperties;
    }

    private String extractNumberFromASuccessfulResponse(
            final Map<String, Object> ticket) {

        // Reads the human-readable ticket number used as the displayable id.
        return ticket.get(NUMBER_ATTRIBUTE).toString();
    }

    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional
    public boolean closeTicket(final String correlationId, String ticketId, Map<String, Object> params) {
        if (StringUtils.isNotBlank(correlationId)) {
            try {
                if (!closeStateReached(ticketId)) {
                    return false;
                }
                final ServiceNowConfig configurations = read();
                if (branoviaProperties.isServiceNowTicketCloseViaUpload()) {
                    return serviceNowClient.closeTicketViaUploadTable(correlationId,
                            configurations.getStateField(), params);
                }
                return
                        serviceNowClient.closeTicket(correlationId, configurations.getStateField(),
                                params);
            } catch (IOException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("Couldn't close a ticket in 'Service Now' due to " +
                            e.getMessage());
                }
            }
        }
        return false;
    }

    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional
    public boolean cancelTicket(final String correlationId, String ticketId, Map<String, Object> params) {
        // Adds a close code and close notes to params, which must be a non-null mutable map, and
        // then goes through the normal close path including the close-state check.
        params.put(branoviaProperties.getItsmPgTicketCloseCode(), "successful");
        params.put(branoviaProperties.getItsmPgTicketCloseNotes(), "Cancelled");
        return closeTicket(correlationId, ticketId, params);
    }

    public void addCiListToTicket(String requestSysId, String ciSysIds) throws IOException {
        // A blank CI list is logged and nothing is sent.
        if (StringUtils.isBlank(ciSysIds)) {
            logger.error("Empty CI list, skipping");
        } else {
            serviceNowClient.addCisToChangeRequest(requestSysId, ciSysIds);
        }
    }

    public ItsmCiMapper getItsmCiMapper() {
        return serviceNowCiMapper;
    }

    public boolean supportCreateTicketTemplate() {
        ServiceNowConfig config = read();
        // Template-based creation is offered only when the remediation plan integration is
        // enabled.
        return config.isRemediationPlanEnabled();
    }

    /**
     * Blank input gives null. A string of at least 32 characters matching sysIdPattern is returned
     * as is. Otherwise the first template found by name supplies the sys_id, and a lookup error,
     * an empty result or a missing sys_id throws IllegalStateException.
     */
    public String convertTemplateNameToSysId(String templateName) {
        if (StringUtils.isBlank(templateName)) {
            return null;
        }
        if (templateName.length() >= 32 && sysIdPattern.matcher(templateName).matches()) {
            return templateName;
        } else {
            List<Map<String, Object>> result;
            try {
                result = serviceNowClient.getStandardTemplateSysIdByName(templateName);
            } catch (IOException e) {
                logger.error(FAILED_FETCH_MSG, e);
                throw new IllegalStateException(FAILED_FETCH_MSG, e);
            }
            if (result != null) {
                final int resultSize = result.size();
                if (resultSize > 0) {
                    final Map<String, Object> map = result.get(0);
                    String standardTemplateSysId = extractValue(map.get(SYSTEM_ID_ATTRIBUTE));
                    if (standardTemplateSysId == null) {
                        logger.error(NO_SYS_ID_MSG);
                        throw new IllegalStateException(NO_SYS_ID_MSG);
                    } else {
                        return standardTemplateSysId;
                    }
                } else {
                    logger.error(EMPTY_RESULT_MSG);
                    throw new IllegalStateException(EMPTY_RESULT_MSG);
                }
            } else {
                logger.error(EMPTY_RESULT_MSG);
                throw new IllegalStateException(EMPTY_RESULT_MSG);
            }
        }
    }

    /**
     * Applies the configured comma-separated states one after another. Example: " a, ,b" sends 'a'
     * and then 'b', skipping the blank entry.
     */
    public void updateState(String ticketId) throws IOException {
        final String stateSequence = branoviaProperties.getServiceNowStateSequence();
        if (stateSequence != null) {
            for (String state : stateSequence.split(",")) {
                final String trimmedState = state.trim();
                if (!StringUtils.isBlank(trimmedState)) {
                    logger.info("Changing ticket state to '{}'", trimmedState);
                    serviceNowClient.updateChangeRequestState(ticketId, trimmedState);
                }
            }
        } else {
            logger.info("No ticket state change was configured");
        }
    }

    /**
     * No configured close states means closing is always allowed. Each entry that parses as a
     * number is compared by integer part against the ticket's numeric state ("3.7" matches 3). Any
     * other entry is trimmed and compared with the display value, so "3, Closed" accepts state 3
     * or "Closed".
     */
    private boolean closeStateReached(String ticketId) throws IOException {
        final String closeStates = branoviaProperties.getServiceNowTicketCloseOnState();
        if (closeStates == null) {
            return true;
        }
        final Pair<String, Number> ticketState = getTicketState(ticketId);
        if (ticketState == null) {
            logger.error("Cannot get ticket state for ticket: {}", ticketId);
            return false;
        }
        for (String state : closeStates.split(",")) {
            try {
                final Float numericState = Float.parseFloat(state);
                if (numericState.intValue() == ticketState.getRight().intValue()) {
                    return true;
                }
            } catch (NumberFormatException ignore) {
                if (state.trim().equals(ticketState.getLeft())) {
                    return true;
                }
            }
        }
        logger.info("Ticket close state not reached, expected states: '{}', real state: {}",
                closeStates, ticketState);
        return false;
    }

    /**
     * Expects the ticket data to hold "state" as a map with "display_value" and "value" entries.
     * Returns null when that map is absent.
     */
    private Pair<String, Number> getTicketState(String ticketId) throws IOException {
        final Map<String, Object> ticketMap = serviceNowClient.getTicketData(ticketId);
        final Map<String, Object> ticketState = (Map<String, Object>) ticketMap.get("state");
        if (ticketState == null) {
            return null;
        }
        return Pair.of((String) ticketState.get("display_value"),
                (Number) ticketState.get("value"));
    }

    /**
     * A map is treated as a reference field, and its "value" entry is returned as a string. Null
     * stays null, and anything else is converted with toString.
     */
    private String extractValue(final Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return o.toString();
        }
        if (o instanceof Map) {
            final Object value = ((Map) o).get("value");
            return value.toString();
        }
        return o.toString();
    }
}
