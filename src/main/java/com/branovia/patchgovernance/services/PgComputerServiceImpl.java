/*
 * Reads patch-governance computers through the repositories and the query engine, and creates,
 * updates, deletes and regroups them. Most writes save through the repository and then go to
 * announceChanged or publish, which raise one PgComputerChangeEvent per call for the computers
 * involved, leaving out any computer already being announced on the same thread, tracked in the
 * PUBLISHING thread-local. Group edits follow one path: groups are added or removed on the entity,
 * default groups are normalised, the group status is recalculated, the computers are saved, and
 * processComputerGroupChange passes them to the smart group service and announces them. Deletion
 * removes update statuses, suspensions and compliances through bulk repository calls before the
 * computers themselves. Some writes, such as moving group statuses, setting PowerShell support and
 * clearing parser data, change computers without publishing any event.
 */
package com.branovia.patchgovernance.services;

import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowActions;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.Tag;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.dtos.UpdatePgComputerGroupDto;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.ComputerToGroupStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.PgWsusServer;
import com.branovia.patchgovernance.entities.SuspensionAction;
import com.branovia.patchgovernance.entities.SuspensionType;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdatePgComputerGroupResult;
import com.branovia.patchgovernance.events.PgComputerChangeEvent;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;
import com.branovia.patchgovernance.repositories.PgComputerRepository;
import com.branovia.patchgovernance.repositories.PgWsusServerRepository;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.rest.dtos.PgComputerBaseDto;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lifecycle of patch-governance computers. Every change of computers is announced with one
 * PgComputerChangeEvent (added, changed or removed) while the computers still carry their recorded
 * changes; the changes are cleared afterwards. Group changes are also handed to the smart group
 * service, which turns WSUS group changes into WSUS operations.
 */
@Service
public class PgComputerServiceImpl implements PgComputerService {

    private static final Logger log = LoggerFactory.getLogger(PgComputerServiceImpl.class);

    /**
     * Computers whose changes are being announced on this thread; a listener that changes one of
     * them again does not announce it a second time.
     */
    private static final ThreadLocal<Map<PgComputer, Boolean>> PUBLISHING = ThreadLocal.withInitial(IdentityHashMap::new);

    @Autowired
    private PgComputerRepository repository;

    @Autowired
    private ComputerUpdateStatusRepository updateStatusRepository;

    @Autowired
    private PgWsusServerRepository wsusServerRepository;

    /**
     * Performs the per-computer work of resolving groups and setting maintenance windows and
     * suspensions; many writes in this class go through it.
     */
    @Autowired
    private PgComputerHelper helper;

    @Autowired
    @Lazy
    private ComputerGroupsService computerGroupsService;

    /**
     * Looked up on each use in processComputerGroupChange through getIfAvailable, which yields
     * null when no smart group service bean exists; the WSUS group update is then skipped while
     * the change is still announced.
     */
    @Autowired
    private ObjectProvider<SmartGroupService> smartGroupService;

    /**
     * Also a lazy proxy; used only to load a maintenance window by id before it is assigned or
     * removed.
     */
    @Autowired
    @Lazy
    private MaintenanceWindowService maintenanceWindowService;

    /**
     * Runs the JSON queries behind searchComputers, whose results drive the bulk group additions
     * and removals.
     */
    @Autowired
    @Lazy
    private QueryEngineService queryEngineService;

    /**
     * Receives the audit entries written by logMaintenanceWindowChanged.
     */
    @Autowired
    @Lazy
    private LogService logService;

    /**
     * Every change event of this class leaves through publish and this publisher.
     */
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Used directly where the repositories are not: persisting and removing suspensions, and the
     * JPQL query of updateComputerGroupStatusByStatusWithExclusion.
     */
    @PersistenceContext
    private EntityManager em;

    // ---------------------------------------------------------------- reads

    @Override
    @Transactional(readOnly = true)
    public PgComputer readByUidPreferringNotDeleted(String uid) {
        // A null uid yields null without a query.
        if (uid == null) {
            return null;
        }
        // Several rows can share a uid; the Boolean comparator orders false before true, so a
        // computer not marked deleted wins. Example: rows with deleted=true and deleted=false
        // return the second.
        return repository.findByUid(uid).stream()
                .min(Comparator.comparing(PgComputer::getDeleted))
                .orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readByEndpointServerId(Long endpointServerId) {
        // A null id returns a new mutable list instead of querying.
        return endpointServerId == null ? new ArrayList<>() : repository.findByEndpointServerId(endpointServerId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readByEndpointServerId(Long endpointServerId, FetchComputerComponentsCfg cfg) {
        List<PgComputer> computers = readByEndpointServerId(endpointServerId);
        // Each computer gets the components the configuration asks for before the list is
        // returned.
        computers.forEach(c -> PgComputerReadServiceImpl.fetchComponents(c, cfg));
        return computers;
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputerBaseDto> readIdsOrphanOrByNullOrDiscoverySourceAndUidNotIn(DiscoverySource discoverySource, Collection<String> uids) {
        // With nothing to exclude, the plain query is used instead of a NOT IN over an empty
        // collection.
        if (uids == null || uids.isEmpty()) {
            return readOrphanOrByNullOrDiscoverySource(discoverySource);
        }
        return repository.findOrphanOrByNullOrDiscoverySourceAndUidNotIn(discoverySource, uids);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputerBaseDto> readOrphanOrByNullOrDiscoverySource(DiscoverySource discoverySource) {
        return repository.findOrphanOrByNullOrDiscoverySource(discoverySource);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerGroup> getGroupsByUids(Collection<String> uids) {
        if (uids == null || uids.isEmpty()) {
            return new ArrayList<>();
        }
        // Each computer's groups are flattened into one stream; distinct removes groups shared by
        // several computers and keeps first-seen order.
        return repository.findByUidIn(uids).stream().flatMap(c -> c.getGroups().stream()).distinct().collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readByDsAndEpNotThatDiscoverySourceAndUidNotIn(DiscoverySource discoverySource, Collection<String> uids) {
        // Same fallback as above when no uids are to be excluded.
        if (uids == null || uids.isEmpty()) {
            return readByDsAndEpNotThatDiscoverySource(discoverySource);
        }
        return repository.findByDsAndEpNotThatDiscoverySourceAndUidNotIn(discoverySource, uids);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readByDsAndEpNotThatDiscoverySource(DiscoverySource discoverySource) {
        return repository.findByDsAndEpNotThatDiscoverySource(discoverySource);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readAllNotDeleted() {
        return repository.findAllNotDeleted();
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readAllManagedWithEPSrvs() {
        return repository.findAllManagedWithEndpointServer();
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readByEndpointServer(EndpointServer endpointServer) {
        return endpointServer == null ? new ArrayList<>() : repository.findByEndpointServer(endpointServer);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> getComputersByGroup(ComputerGroup computerGroup) {
        // The repository takes a collection, so the single group is wrapped.
        return computerGroup == null ? new ArrayList<>() : repository.findByGroups(Collections.singletonList(computerGroup));
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getComputersIdsByGroups(Collection<Long> groups) {
        return groups == null || groups.isEmpty() ? new ArrayList<>() : repository.findIdsByGroupIds(groups);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> getComputersWithNoGroupsForPatching() {
        return repository.findNotDeletedWithoutGroups();
    }

    /**
     * Keys pair a computer id with its endpoint server id; values list the smart group ids of the
     * computer's groups (empty for a computer without groups).
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Pair<Long, Long>, List<Long>> getComputerIdsAndSavedFiltersByEndpointServerIds(List<Long> endpointServerIds) {
        // A mutable map is returned even for empty input, so callers can add to it.
        Map<Pair<Long, Long>, List<Long>> result = new HashMap<>();
        if (endpointServerIds == null || endpointServerIds.isEmpty()) {
            return result;
        }
        for (Object[] row : repository.findIdsAndSavedFilterIdsByEndpointServerIds(endpointServerIds)) {
            // computeIfAbsent creates the key even when the row has no smart group, so a computer
            // without groups still appears with an empty list. Example: rows (5,9,3), (5,9,null),
            // (6,9,null) give {(5,9)=[3], (6,9)=[]}.
            List<Long> filters = result.computeIfAbsent(Pair.of((Long) row[0], (Long) row[1]), k -> new ArrayList<>());
            if (row[2] != null) {
                filters.add((Long) row[2]);
            }
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public int countComputersByGroups(Collection<ComputerGroup> groups) {
        // The repository count is a long and is narrowed to int here.
        return groups == null || groups.isEmpty() ? 0 : (int) repository.countByGroups(groups);
    }

    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHolders(Collection<ComputerGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            return new ArrayList<>();
        }
        // Only the group ids are passed on, collected into a set so repeated groups collapse.
        return getRemediationPlanComputerComplianceDataHoldersByGroupIds(
                groups.stream().map(ComputerGroup::getId).collect(Collectors.toSet()));
    }

    /**
     * One holder per computer of the groups: its applicable updates (all but ignored ones), the
     * installed ones and the failed ones. The status is FAILED when any failed, MISSING when any
     * is not installed, else INSTALLED.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHoldersByGroupIds(Collection<Long> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            return new ArrayList<>();
        }
        // LinkedHashMap keeps holders in the order computers first appear in the status rows,
        // followed by computers that had no status row.
        Map<Long, RemediationPlanComputerComplianceDataDto> holders = new LinkedHashMap<>();
        Set<Long> seenStatuses = new HashSet<>();
        for (Object[] row : updateStatusRepository.findComplianceDataByGroupIds(groupIds)) {
            // row[0] identifies the status; a repeat of an id already seen is skipped so each
            // status is counted once.
            if (!seenStatuses.add((Long) row[0])) {
                continue;
            }
            // The holder is created before the IGNORED_MISSING check, so a computer with only
            // ignored statuses still appears, with zero counts.
            RemediationPlanComputerComplianceDataDto holder = holders.computeIfAbsent((Long) row[1],
                    id -> new RemediationPlanComputerComplianceDataDto().setComputerId(id).setComputerName((String) row[2]));
            EndpointUpdateStatus status = (EndpointUpdateStatus) row[3];
            if (status == EndpointUpdateStatus.IGNORED_MISSING) {
                continue;
            }
            // Worked example: INSTALLED, MISSING without a failure marker and MISSING with one
            // give applicable 3, installed 1, failed 1.
            holder.setApplicableUpdates(holder.getApplicableUpdates() + 1);
            if (status == EndpointUpdateStatus.INSTALLED || status == EndpointUpdateStatus.SUPERSEDING_INSTALLED) {
                holder.setInstalledUpdates(holder.getInstalledUpdates() + 1);
            } else if (row[4] != null) {
                holder.setFailedUpdates(holder.getFailedUpdates() + 1);
            }
        }
        // Computers of the groups without any status row get an empty holder named by their
        // endpoint name; computeIfAbsent leaves existing holders untouched.
        for (PgComputer computer : repository.findAllById(repository.findIdsByGroupIds(groupIds))) {
            holders.computeIfAbsent(computer.getId(), id -> new RemediationPlanComputerComplianceDataDto()
                    .setComputerId(id).setComputerName(computer.getEndpointName()));
        }
        // FAILED takes precedence over MISSING. Continuing the example, failed 1 gives FAILED;
        // with failed 0 and installed 1 of 3 it would be MISSING; an empty holder, 0 of 0, is
        // INSTALLED.
        holders.values().forEach(h -> h.setStatus(h.getFailedUpdates() > 0 ? EndpointUpdateStatus.FAILED
                : h.getInstalledUpdates() < h.getApplicableUpdates() ? EndpointUpdateStatus.MISSING : EndpointUpdateStatus.INSTALLED));
        return new ArrayList<>(holders.values());
    }

    @Override
    @Transactional(readOnly = true)
    public SearchResult<PgComputer> searchComputers(JsonQuery query, boolean skipFiltersCount) {
        SearchResult<PgComputer> result = queryEngineService.executeQuery(PgComputer.class, query);
        // Facet counts cost a second query-engine call and are added only when the caller does not
        // skip them.
        if (!skipFiltersCount) {
            result.addDynamicFacets(queryEngineService.getFacetsToSearchResult(PgComputer.class, query, true));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public SearchResult<PgComputer> searchComputersByQueryOnly(JsonQuery query) {
        return queryEngineService.executeQuery(PgComputer.class, query, false);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readById(Collection<Long> computerIds) {
        // Null or empty input returns an empty list without querying.
        return computerIds == null || computerIds.isEmpty() ? new ArrayList<>() : repository.findAllById(computerIds);
    }

    @Override
    @Transactional(readOnly = true)
    public int countComputersByOsList(Collection<OsName> osNames) {
        // The long count is narrowed to int; no OS names means a count of zero without a query.
        return osNames == null || osNames.isEmpty() ? 0 : (int) repository.countByOsNameIn(osNames);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readComputersByMaintenanceWindow(Long maintenanceWindowId) {
        return repository.findByMaintenanceWindowId(maintenanceWindowId);
    }

    @Override
    @Transactional(readOnly = true)
    public int countComputersByMaintenanceWindow(Long maintenanceWindowId) {
        return (int) repository.countByMaintenanceWindowId(maintenanceWindowId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHolders(Collection<UpdatePatch> updates, Collection<ComputerGroup> groups) {
        if (updates == null || updates.isEmpty() || groups == null || groups.isEmpty()) {
            return new ArrayList<>();
        }
        // The repository rows are turned into DTOs by the converter shared with
        // ComputerGroupsServiceImpl.
        return ComputerGroupsServiceImpl.toDataDtos(updateStatusRepository.findStatusDataByUpdatesAndGroups(updates, groups));
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHoldersByPlan(Long remediationPlanId, Collection<ComputerGroup> groups) {
        if (remediationPlanId == null || groups == null || groups.isEmpty()) {
            return new ArrayList<>();
        }
        return ComputerGroupsServiceImpl.toDataDtos(updateStatusRepository.findStatusDataByPlanAndGroups(remediationPlanId, groups));
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> readAllWithoutCompliance() {
        return repository.findIdsWithoutCompliance();
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readManagedRelevantByOsFamilyAndGroupsIds(OsFamily osFamily, Collection<Long> groupsIds) {
        // Without group ids nothing can match, so no query runs; the OS family is passed on as
        // given.
        if (groupsIds == null || groupsIds.isEmpty()) {
            return new ArrayList<>();
        }
        return repository.findManagedByOsFamilyAndGroupIds(osFamily, groupsIds);
    }

    @Override
    @Transactional(readOnly = true)
    public HashSet<Long> readManagedApplicableByOsFamilyAndGroupsIds(OsFamily osFamily, Collection<Long> groupsIds) {
        // ids() collects the matched computers' ids into a HashSet, dropping repeats.
        return ids(readManagedRelevantByOsFamilyAndGroupsIds(osFamily, groupsIds));
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readAllManagedRelevantByRpIds(Collection<Long> remediationPlanIds) {
        if (remediationPlanIds == null || remediationPlanIds.isEmpty()) {
            return new ArrayList<>();
        }
        return repository.findManagedByRemediationPlanIds(remediationPlanIds);
    }

    @Override
    @Transactional(readOnly = true)
    public HashSet<Long> readAllManagedApplicableByRpIds(Collection<Long> remediationPlanIds) {
        return ids(readAllManagedRelevantByRpIds(remediationPlanIds));
    }

    @Override
    @Transactional(readOnly = true)
    public PgComputer findMatchByFullDomainNameAndIps(String fullDomainName, List<String> ipAddresses) {
        // A blank domain name matches nothing, so null is returned without a query.
        if (StringUtils.isBlank(fullDomainName)) {
            return null;
        }
        // Domain names match ignoring case. A null address list disables the address check; an
        // empty one matches no computer, since Collections.disjoint with an empty list is true.
        // Among the remaining candidates a computer not marked deleted is preferred.
        return repository.findByFullDomainNameIgnoreCase(fullDomainName).stream()
                .filter(c -> ipAddresses == null || !Collections.disjoint(c.getIps(), ipAddresses))
                .min(Comparator.comparing(PgComputer::getDeleted))
                .orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public PgComputer findMatchByFullDomainNameAndIps(String fullDomainName, List<String> ipAddresses, FetchComputerComponentsCfg cfg) {
        PgComputer computer = findMatchByFullDomainNameAndIps(fullDomainName, ipAddresses);
        PgComputerReadServiceImpl.fetchComponents(computer, cfg);
        return computer;
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> findMatchByIp(String ipAddress, FetchComputerComponentsCfg cfg) {
        if (StringUtils.isBlank(ipAddress)) {
            return new ArrayList<>();
        }
        String ip = ipAddress.trim();
        List<PgComputer> computers = repository.findByIpAddressLike("%" + ip + "%").stream()
                .filter(c -> c.getIps().stream().map(String::trim).anyMatch(ip::equals))
                .collect(Collectors.toList());
        computers.forEach(c -> PgComputerReadServiceImpl.fetchComponents(c, cfg));
        return computers;
    }

    /**
     * The computer of the endpoint server, else one without endpoint server that matches its
     * domain name and addresses; null when there is none.
     */
    @Override
    @Transactional(readOnly = true)
    public PgComputer findPersistedComputer(EndpointServer epServer, boolean skipCheckForFiltersCount, boolean loadRelatedEntities) {
        // The computer already linked to the endpoint server is tried first, preferring one not
        // marked deleted.
        PgComputer computer = readByEndpointServerId(epServer.getId()).stream()
                .min(Comparator.comparing(PgComputer::getDeleted)).orElse(null);
        if (computer == null) {
            PgComputer match = findMatchByFullDomainNameAndIps(fullDomainNameOf(epServer), epServer.getIps());
            // A match found by DNS or host name and addresses is accepted only when it has no
            // endpoint server or is linked to this same one, so a computer of another endpoint
            // server is never taken over.
            if (match != null && (match.getEndpointServer() == null || Objects.equals(match.getEndpointServer().getId(), epServer.getId()))) {
                computer = match;
            }
        }
        // Parser and update-status components are fetched only when the caller asks for them.
        if (loadRelatedEntities) {
            PgComputerReadServiceImpl.fetchComponents(computer, new FetchComputerComponentsCfg().setParser(true).setUpdateStatuses(true));
        }
        return computer;
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> readManagedRelevantByGroupsAndPatches(Collection<Long> groupsIds, List<UpdatePatch> updates) {
        if (groupsIds == null || groupsIds.isEmpty() || updates == null || updates.isEmpty()) {
            return new ArrayList<>();
        }
        return repository.findManagedByGroupIdsAndUpdates(groupsIds, updates);
    }

    /**
     * Computers of the groups having a status for one of the updates, restricted to the computers
     * of the plans' groups when plans are given.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<Long> readManagedApplicableByRpsGroupsAndPatches(Collection<Long> remediationPlanIds, Collection<Long> groupsIds,
            List<UpdatePatch> updates) {
        // Example: groups and updates give computers {1,2,3} and the plans give {2,3,4}; the
        // result is {2,3}. Without plans the first set is returned as is.
        Set<Long> result = ids(readManagedRelevantByGroupsAndPatches(groupsIds, updates));
        if (remediationPlanIds != null && !remediationPlanIds.isEmpty()) {
            result.retainAll(readAllManagedApplicableByRpIds(remediationPlanIds));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Tag> getTags(PgComputer computer) {
        EndpointServer endpointServer = computer.getEndpointServer();
        // A computer with no endpoint server has no tags; otherwise the tags are copied into a new
        // set, so changing the result does not change the endpoint server's collection.
        return endpointServer == null ? new HashSet<>() : new HashSet<>(endpointServer.getTags());
    }

    @Override
    @Transactional(readOnly = true)
    public List<PgComputer> getComputersByTag(Tag tag) {
        return tag == null ? new ArrayList<>() : repository.findByTag(tag);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Long> getComputersIdsByTag(Tag tag) {
        // Whole computers are loaded and only their ids kept.
        return getComputersByTag(tag).stream().map(PgComputer::getId).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Long> validateIdsExistForNonDeletedComputers(Collection<Long> ids) {
        // Returns the subset of the given ids that belong to computers not marked deleted; ids of
        // deleted or unknown computers are left out.
        return ids == null || ids.isEmpty() ? new HashSet<>() : new HashSet<>(repository.findNotDeletedIdsIn(ids));
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Long> getEndpointServersIdsByCompIds(Collection<Long> computerIds) {
        return computerIds == null || computerIds.isEmpty() ? new HashSet<>() : new HashSet<>(repository.findEndpointServerIdsByIds(computerIds));
    }

    @Override
    @Transactional(readOnly = true)
    public int countComputersByGroupStatus(List<GroupStatus> groupStatuses) {
        return groupStatuses == null || groupStatuses.isEmpty() ? 0 : (int) repository.countByGroupStatusIn(groupStatuses);
    }

    /**
     * Pairs of computer id and endpoint server id, as the keys of
     * getComputerIdsAndSavedFiltersByEndpointServerIds.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<Pair<Long, Long>> getEndpointIdsPaired(Set<Long> endpointServerIds) {
        if (endpointServerIds == null || endpointServerIds.isEmpty()) {
            return new HashSet<>();
        }
        // Reuses the saved-filter query and keeps only its keys, so each computer of the endpoint
        // servers appears once whether it has several smart groups or none.
        return getComputerIdsAndSavedFiltersByEndpointServerIds(new ArrayList<>(endpointServerIds)).keySet();
    }

    @Override
    @Transactional(readOnly = true)
    public DiscoverySourceType getDiscoverySourceTypeByEndpointServerId(Long endpointServerId) {
        // Takes the type of the first computer of the endpoint server that has a discovery source;
        // null when none has one.
        return readByEndpointServerId(endpointServerId).stream()
                .map(PgComputer::getDiscoverySource).filter(Objects::nonNull)
                .map(DiscoverySource::getType).findFirst().orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<PgComputer> findAllByUids(Set<String> uids) {
        return uids == null || uids.isEmpty() ? new HashSet<>() : new HashSet<>(repository.findByUidIn(uids));
    }

    /**
     * The master WSUS server also serves the computers with no (or the null) WSUS uid.
     */
    @Override
    @Transactional(readOnly = true)
    public List<Long> getPgComputerIdsTargetingToPgWsusServerByWsusId(Long id) {
        // A null or unknown id returns an empty list.
        PgWsusServer server = id == null ? null : wsusServerRepository.findById(id).orElse(null);
        if (server == null) {
            return new ArrayList<>();
        }
        // LinkedHashSet drops computers found by both queries while keeping the order they were
        // found in.
        Set<Long> ids = new LinkedHashSet<>();
        if (server.getUid() != null) {
            ids.addAll(repository.findIdsByWsusUid(server.getUid()));
        }
        // A server with no parent also collects the computers recorded with
        // PgComputer.NULL_WSUS_UID.
        if (server.getParentWsus() == null) {
            ids.addAll(repository.findIdsOfPrimaryWsus(PgComputer.NULL_WSUS_UID));
        }
        return new ArrayList<>(ids);
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    @Transactional
    public PgComputer create(PgComputer pgComputer) {
        // A computer that already has an id belongs to update; save chooses between the two by the
        // id.
        if (pgComputer.getId() != null) {
            throw new IllegalArgumentException("A new computer can not have an id: " + pgComputer);
        }
        if (pgComputer.getEndpointName() == null) {
            // the name falls back to the endpoint server's, the domain name or the address
            pgComputer.setEndpointName(null);
        }
        PgComputer saved = repository.save(pgComputer);
        // The saved instance is announced as added, so listeners see the object the caller gets
        // back.
        publish(Collections.singletonList(saved), null, null);
        return saved;
    }

    @Override
    @Transactional
    public PgComputer update(PgComputer computer) {
        return update(computer, false);
    }

    /**
     * The flag forces the compliance of the computer to be calculated again, which listeners of
     * the change see through the FORCE_COMPLIANCE_CALC change.
     */
    @Override
    @Transactional
    public PgComputer update(PgComputer computer, final boolean skipCheckForFiltersCount) {
        // Unsaved computers are rejected here; save routes them to create instead.
        if (computer.getId() == null) {
            throw new IllegalArgumentException("Only a persisted computer can be updated: " + computer);
        }
        if (skipCheckForFiltersCount) {
            computer.setChange(PgComputer.FORCE_COMPLIANCE_CALC, Boolean.TRUE);
        }
        // The group status is recalculated only when the groups were recorded as changed, and
        // before saving so the stored status matches the groups.
        if (computer.propertyChanged(PgComputer.PROPERTY_GROUP)) {
            computer.calculateGroupStatus();
        }
        PgComputer saved = repository.save(computer);
        announceChanged(Collections.singletonList(computer));
        return saved;
    }

    @Override
    @Transactional
    public PgComputer save(PgComputer computer) {
        return computer.getId() == null ? create(computer) : update(computer);
    }

    @Override
    @Transactional
    public void saveAll(List<PgComputer> computers) {
        // New computers are picked out before saving, while their ids are still null; the rest are
        // announced as changed, and only those carrying recorded changes.
        List<PgComputer> added = computers.stream().filter(c -> c.getId() == null).collect(Collectors.toList());
        repository.saveAll(computers);
        publish(added, null, null);
        announceChanged(computers.stream().filter(c -> !added.contains(c)).collect(Collectors.toList()));
    }

    /**
     * Removes the computer with its update statuses, suspension and compliance.
     */
    @Override
    @Transactional
    public void delete(PgComputer pgComputer) {
        deleteComputers(Collections.singletonList(pgComputer));
    }

    @Override
    @Transactional
    public void deleteAllByIds(List<Long> notFounds) {
        if (notFounds == null || notFounds.isEmpty()) {
            return;
        }
        deleteComputers(repository.findAllById(notFounds));
    }

    private void deleteComputers(List<PgComputer> computers) {
        if (computers.isEmpty()) {
            return;
        }
        // Computers never saved have no id and are ignored; when none has an id nothing is deleted
        // or announced.
        List<Long> ids = computers.stream().map(PgComputer::getId).filter(Objects::nonNull).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }
        // The computers are reloaded by id, so the deletion works on instances of the current
        // persistence context even when the caller passed detached ones.
        List<PgComputer> managed = repository.findAllById(ids);
        // Each reloaded computer's package collection is emptied before it is deleted.
        managed.forEach(c -> c.getPackagesEmptyIfNull().clear());
        // Update statuses, suspensions and compliances are removed by bulk repository calls for
        // all ids at once, before the computers they belong to.
        repository.deleteUpdateStatusesByComputerIds(ids);
        repository.deleteSuspensionsByComputerIds(ids);
        repository.deleteCompliancesByComputerIds(ids);
        repository.deleteAll(managed);
        // The reloaded instances, not the caller's, are announced as removed.
        publish(null, managed, null);
    }

    @Override
    @Transactional
    public void addDefaultGroup(PgComputer computer) throws PermissionException {
        // Only a computer with no group memberships at all gets the default; the helper is asked
        // to resolve a group with no saved filter.
        if (computer.getGroupStatuses().isEmpty()) {
            helper.resolveGroupForComputer(computer, null, true);
        }
    }

    /**
     * Adds the groups with the given ids to every computer the query matches, and hands the
     * computers that changed to the compliance service.
     */
    @Override
    @Transactional
    public UpdatePgComputerGroupResult addGroupsToComputers(JsonQuery query, boolean skipFiltersCount, Long[] groupIds,
            ComputerComplianceService complianceService) throws PermissionException {
        // A null id array reads an empty list of groups; every computer then already contains all
        // of them and nothing changes.
        List<ComputerGroup> groups = computerGroupsService.read(groupIds == null ? Collections.emptyList() : Arrays.asList(groupIds));
        Set<PgComputer> updated = new LinkedHashSet<>();
        for (PgComputer computer : searchComputers(query, skipFiltersCount).getResults()) {
            // Computers that already have all the groups are left out of both the update and the
            // result.
            if (!computer.getGroups().containsAll(groups)) {
                computer.addGroups(groups);
                // Example: a computer with only the default group gets group G; it then holds two
                // groups, so the default one is dropped.
                dropDefaultGroupsIfOthers(computer);
                updated.add(computer);
            }
        }
        // Group status, saving, the compliance service and the change event run once for the whole
        // batch.
        finishGroupChange(new ArrayList<>(updated), complianceService);
        UpdatePgComputerGroupResult result = new UpdatePgComputerGroupResult();
        result.setUpdated(updated);
        result.setComputerGroup(new LinkedHashSet<>(groups));
        result.setFromActiveWorkflow(new ArrayList<>());
        return result;
    }

    @Override
    @Transactional
    public void removeGroupsFromComputers(JsonQuery query, boolean skipFiltersCount, UpdatePgComputerGroupDto groupDto,
            ComputerComplianceService complianceService) throws PermissionException {
        Long[] groupIds = groupDto.getGroupId();
        List<ComputerGroup> groups = computerGroupsService.read(groupIds == null ? Collections.emptyList() : Arrays.asList(groupIds));
        List<PgComputer> updated = new ArrayList<>();
        for (PgComputer computer : searchComputers(query, skipFiltersCount).getResults()) {
            // Only computers holding at least one of the groups are touched; a computer left with
            // no group gets the default group back.
            if (!Collections.disjoint(computer.getGroups(), groups)) {
                computer.removeGroups(groups);
                addDefaultGroup(computer);
                updated.add(computer);
            }
        }
        // The count is written back into the caller's DTO, which is how the caller learns how many
        // computers changed.
        groupDto.setUpdatedCnt(updated.size());
        finishGroupChange(updated, complianceService);
    }

    private void finishGroupChange(List<PgComputer> updated, ComputerComplianceService complianceService) {
        // Nothing is saved or announced for an empty batch.
        if (updated.isEmpty()) {
            return;
        }
        updated.forEach(PgComputer::calculateGroupStatus);
        repository.saveAll(updated);
        // The compliance service, when one is given, sees the computers after they are saved and
        // before the smart group service and the change event.
        if (complianceService != null) {
            complianceService.processComputersGroupChange(updated);
        }
        // processComputerGroupChange keeps only computers whose groups are recorded as changed and
        // recalculates their group status again.
        processComputerGroupChange(updated);
    }

    /**
     * When the discovery source of the computer changed, its smart groups are resolved again, so
     * that it gets the WSUS or the internal group of each of them.
     */
    @Override
    @Transactional
    public void resolveGroupForComputerOnUpdateDs(PgComputer computer) {
        // Nothing happens unless the discovery source is recorded as changed.
        if (!computer.propertyChanged(PgComputer.PROPERTY_DISCOVERY_SOURCE)) {
            return;
        }
        // A computer from a WSUS discovery source should hold WSUS groups; any other should hold
        // internal groups.
        ComputerGroupSource wanted = computer.ofWsusDiscoverySource() ? ComputerGroupSource.WSUS : ComputerGroupSource.INTERNAL;
        try {
            // The loop runs over a copy because groups are removed from the computer inside it.
            for (ComputerGroup group : new ArrayList<>(computer.getGroups())) {
                if (group.getSource() == wanted) {
                    continue;
                }
                computer.removeGroup(group);
                // Each group of the other source is removed and the helper resolves a group again
                // from that group's saved filter.
                helper.resolveGroupForComputer(computer, group.getSavedFilter(), true);
            }
            // After the replacements a default group is dropped when other groups remain.
            dropDefaultGroupsIfOthers(computer);
        } catch (PermissionException e) {
            // A permission failure is logged and not rethrown; groups replaced before it stay
            // replaced.
            log.error("Cannot resolve groups of computer {} after its discovery source changed", computer, e);
        }
    }

    @Override
    @Transactional
    public void updateMaintenanceWindowToComputers(List<PgComputer> pgComputers, Long maintenanceWindowId,
            MaintenanceWindowActions maintenanceWindowActions) {
        MaintenanceWindow mw = maintenanceWindowId == null ? null : maintenanceWindowService.getMaintenanceWindow(maintenanceWindowId);
        // ASSIGN needs an existing window; UNASSIGN and other actions accept a null id.
        if (maintenanceWindowActions == MaintenanceWindowActions.ASSIGN && mw == null) {
            throw new IllegalArgumentException("Maintenance window " + maintenanceWindowId + " does not exist");
        }
        List<PgComputer> changed = new ArrayList<>();
        for (PgComputer computer : pgComputers) {
            // Each computer is reloaded by id; if it is not found, the given instance is used as
            // is.
            PgComputer managed = repository.findById(computer.getId()).orElse(computer);
            if (maintenanceWindowActions == MaintenanceWindowActions.UNASSIGN) {
                // As && binds tighter than ||, a computer is skipped when it has no window, or
                // when a window id was given and the computer has a different one. So UNASSIGN
                // with a null id removes any window, and with an id removes only that window.
                if (managed.getMaintenanceWindow() == null || mw != null && !mw.equals(managed.getMaintenanceWindow())) {
                    continue;
                }
                helper.setComputerMaintenanceWindow(managed, null);
            } else {
                helper.setComputerMaintenanceWindow(managed, mw);
            }
            // Only computers for which the helper recorded a window change are saved, audited and
            // announced.
            if (managed.propertyChanged(PgComputer.PROPERTY_MW)) {
                changed.add(managed);
                logMaintenanceWindowChanged(managed, true);
            }
        }
        repository.saveAll(changed);
        announceChanged(changed);
    }

    /**
     * An UNSUSPEND suspension removes the computers' suspensions; any other is copied onto each
     * computer.
     */
    @Override
    @Transactional
    public void updateSuspensionWindowToComputers(ComputerSuspension suspension, Collection<PgComputer> updatedComputers) {
        List<PgComputer> changed = new ArrayList<>();
        for (PgComputer computer : updatedComputers) {
            PgComputer managed = repository.findById(computer.getId()).orElse(computer);
            ComputerSuspension current = managed.getSuspension();
            // A null suspension is handled like UNSUSPEND; computers without a suspension are then
            // skipped.
            if (suspension == null || suspension.getAction() == SuspensionAction.UNSUSPEND) {
                if (current == null) {
                    continue;
                }
                helper.setComputerSuspension(managed, null);
                // JPA can remove only a managed instance, so a detached suspension is merged first
                // and the merged copy removed.
                em.remove(em.contains(current) ? current : em.merge(current));
            } else if (current == null) {
                // A computer without a suspension gets its own copy of the given one, so the
                // argument itself is never persisted.
                ComputerSuspension created = new ComputerSuspension().from(suspension);
                helper.setComputerSuspension(managed, created);
                em.persist(created);
            } else {
                // An existing suspension is overwritten in place with the given values and tied to
                // the computer; the change is recorded by hand so announceChanged sees it.
                current.from(suspension).setComputer(managed);
                managed.setChange(PgComputer.SUSPENSION, current);
            }
            // Every computer that reaches this point counts as changed, even when its suspension
            // already had the same values.
            changed.add(managed);
        }
        repository.saveAll(changed);
        announceChanged(changed);
    }

    /**
     * Uses up one skip of a skip-next suspension; the last one removes the suspension. Returns
     * whether a maintenance was skipped.
     */
    @Override
    @Transactional
    public boolean updateSkipNextSuspension(PgComputer computer) {
        ComputerSuspension suspension = computer.getSuspension();
        if (suspension == null || suspension.getType() != SuspensionType.SKIP_NEXT) {
            return false;
        }
        Integer left = suspension.getSkipNextMaintenanceQty();
        if (left == null || left <= 0) {
            return false;
        }
        // Example: 3 skips left become 2 and the suspension stays; with 1 left the suspension is
        // removed. Null, zero or negative counts skip nothing and return false.
        if (left == 1) {
            helper.setComputerSuspension(computer, null);
            em.remove(em.contains(suspension) ? suspension : em.merge(suspension));
        } else {
            suspension.setSkipNextMaintenanceQty(left - 1);
            computer.setChange(PgComputer.SUSPENSION, suspension);
        }
        // update saves and announces the computer in both cases.
        update(computer);
        return true;
    }

    @Override
    @Transactional
    public void changeEndpointServer(EndpointServer oldEndpointServer, EndpointServer newEndpointServer) throws PermissionException {
        List<PgComputer> computers = readByEndpointServer(oldEndpointServer);
        for (PgComputer computer : computers) {
            // Each computer is moved to the new endpoint server and refreshed from it as in
            // updateFromEndpoint, then all are saved and announced in one batch.
            computer.setEndpointServer(newEndpointServer);
            updateFromEndpoint(computer, newEndpointServer);
        }
        repository.saveAll(computers);
        announceChanged(computers);
    }

    /**
     * Marks managed computers that lost their endpoint server as deleted.
     */
    @Override
    @Transactional
    public void markAppropriateComputersForDelete() {
        List<PgComputer> computers = repository.findNotDeletedManagedWithoutEndpointServer();
        // Computers are only flagged here; their rows stay until a permanent delete removes them.
        computers.forEach(c -> c.setDeleted(true));
        repository.saveAll(computers);
        announceChanged(computers);
    }

    @Override
    @Transactional
    public void permanentlyDeleteDeletedWithLastSyncTimeOlderThen(Date beforeDate) {
        // Flagged computers whose last sync is before the date are deleted for good, with their
        // dependent rows, and announced as removed.
        deleteComputers(repository.findDeletedWithLastSyncTimeBefore(beforeDate));
    }

    @Override
    @Transactional
    public void deleteByEndpointServer(EndpointServer endpointServer) {
        deleteComputers(readByEndpointServer(endpointServer));
    }

    @Override
    @Transactional
    public void setPowerShellSupportedByEndpoint(EndpointServer epServer, boolean psSupport) {
        // Only computers whose flag differs are changed; Objects.equals also treats a null flag as
        // different. They are saved without a change event.
        List<PgComputer> computers = readByEndpointServer(epServer).stream()
                .filter(c -> !Objects.equals(c.getPowerShellVersionSupported(), psSupport)).collect(Collectors.toList());
        computers.forEach(c -> c.setPowerShellVersionSupported(psSupport));
        repository.saveAll(computers);
    }

    /**
     * Removes the parser (and the parsers named in etcParsers) from the computers and from their
     * update statuses; statuses that only the parsers reported are deleted. Returns the computers
     * left without any parser.
     */
    @Override
    @Transactional
    public List<PgComputer> clearComputersDataByVulnParser(PgVulnerabilityParser parser, Collection<PgComputer> computers, final String[] etcParsers) {
        // Parsers named in etcParsers are matched by name; the given parser is matched by equals.
        Set<String> names = new HashSet<>();
        if (etcParsers != null) {
            names.addAll(Arrays.asList(etcParsers));
        }
        List<PgComputer> withoutParsers = new ArrayList<>();
        for (PgComputer computer : computers) {
            // Computers not found by id are skipped and do not count as left without parsers.
            PgComputer managed = repository.findById(computer.getId()).orElse(null);
            if (managed == null) {
                continue;
            }
            if (managed.getParsers() != null) {
                managed.getParsers().removeIf(p -> p.equals(parser) || names.contains(p.getName()));
            }
            // Every update status of the computer loses the same parsers.
            for (ComputerUpdateStatus status : updateStatusRepository.findByComputer(managed)) {
                if (status.getParsers() == null) {
                    continue;
                }
                status.getParsers().removeIf(p -> p.equals(parser) || names.contains(p.getName()));
                // A status is deleted only when its last parser is gone and it came from a
                // vulnerability parser; statuses of other sources stay even with no parsers left.
                if (status.getParsers().isEmpty() && status.getSource() == ComputerUpdateStatusSource.VULNERABILITY_PARSER) {
                    updateStatusRepository.delete(status);
                }
            }
            // A null parser collection counts as empty. No change event is published by this
            // method.
            if (managed.getParsers() == null || managed.getParsers().isEmpty()) {
                withoutParsers.add(managed);
            }
        }
        return withoutParsers;
    }

    @Override
    @Transactional
    public void deleteAllByComputerManagementAndEmptyParsers(ComputerManagement computerManagement) {
        // The matching computers are deleted with their dependent rows and announced as removed.
        deleteComputers(repository.findByComputerManagementAndEmptyParsers(computerManagement));
    }

    /**
     * Copies name, addresses, OS and discovery source of the endpoint server onto the computer
     * and saves it.
     */
    @Override
    @Transactional
    public void updatePgComputer(PgComputer pgComputer, EndpointServer epServer, boolean skipCheckForFiltersCount) {
        // The endpoint server is replaced only when the computer has none or one with another id.
        if (pgComputer.getEndpointServer() == null || !Objects.equals(pgComputer.getEndpointServer().getId(), epServer.getId())) {
            pgComputer.setEndpointServer(epServer);
        }
        updateFromEndpoint(pgComputer, epServer);
        // The flag is passed to update, which then marks the computer for a forced compliance
        // calculation.
        update(pgComputer, skipCheckForFiltersCount);
    }

    private void updateFromEndpoint(PgComputer computer, EndpointServer epServer) {
        // Example: a blank DNS name and host name srv01 give srv01; if both are blank the computer
        // keeps its current domain name.
        String fullDomainName = fullDomainNameOf(epServer);
        if (fullDomainName != null) {
            computer.setFullDomainName(fullDomainName);
        }
        if (epServer.getIps() != null && !epServer.getIps().isEmpty()) {
            computer.setIpAddress(String.join(",", epServer.getIps()));
        }
        // OS fields are copied only when the endpoint server has them.
        if (epServer.getOsFamily() != null) {
            computer.setOsFamily(epServer.getOsFamily());
        }
        if (epServer.getOsName() != null) {
            computer.setOsName(epServer.getOsName());
        }
        if (epServer.getOsArchitecture() != null) {
            computer.setOsArchitecture(epServer.getOsArchitecture());
        }
        // The discovery source is filled in only for a computer that has none, so an existing
        // source is never overwritten here.
        if (computer.getDiscoverySource() == null && epServer.getDiscoverySource() != null) {
            computer.setDiscoverySource(epServer.getDiscoverySource());
        }
        // Unlike the other fields, the endpoint name is always copied, even when it is null.
        computer.setEndpointName(epServer.getName());
    }

    private static String fullDomainNameOf(EndpointServer epServer) {
        // Blank values count as missing, and the DNS name wins over the host name.
        return StringUtils.isNotBlank(epServer.getDnsName()) ? epServer.getDnsName()
                : StringUtils.isNotBlank(epServer.getHostName()) ? epServer.getHostName() : null;
    }

    /**
     * A managed computer for the endpoint server, in the default group.
     */
    @Override
    @Transactional
    public PgComputer createPgComputer(EndpointServer epServer, boolean skipCheckForFiltersCount) {
        PgComputer computer = new PgComputer()
                .setComputerManagement(ComputerManagement.MANAGED)
                .setDiscoverySource(epServer.getDiscoverySource());
        computer.setEndpointServer(epServer);
        updateFromEndpoint(computer, epServer);
        // Changes recorded while filling the new computer are cleared before the window-dependent
        // properties are derived and it is saved.
        computer.clearChanges();
        helper.updateMwDependentProperties(computer);
        PgComputer saved = repository.save(computer);
        // A permission failure is only logged; the computer is still created and announced,
        // possibly without the default group.
        try {
            addDefaultGroup(saved);
        } catch (PermissionException e) {
            log.error("Cannot add the default group to computer {}", saved, e);
        }
        saved.calculateGroupStatus();
        // Changes are cleared again after the default group and group status are set, so the
        // computer is announced as added with no recorded changes.
        saved.clearChanges();
        publish(Collections.singletonList(saved), null, null);
        return saved;
    }

    @Override
    @Transactional
    public void updateCachedProperties(PgComputer pgComputer) {
        // Three kinds of change are combined: the helper's window-dependent properties, a
        // suspension that appeared or vanished when checked against the current time, and the
        // awaiting flag.
        boolean changed = helper.updateMwDependentProperties(pgComputer);
        boolean suspendedBefore = pgComputer.getSuspension() != null;
        helper.updateSuspensionByCurrentTimeAndCheckIfSuspended(pgComputer);
        changed |= suspendedBefore != (pgComputer.getSuspension() != null);
        MaintenanceWindow mw = pgComputer.getMaintenanceWindow();
        // Awaiting is true only with a window not cached as expired whose next slot starts after
        // now; it is never null, so the equals call below cannot throw.
        Boolean awaiting = mw != null && !Boolean.TRUE.equals(pgComputer.getMaintenanceWindowExpiredCached())
                && mw.getNextTimeSlotStart() != null && mw.getNextTimeSlotStart().after(new Date());
        if (!awaiting.equals(pgComputer.getAwaitingMaintenanceWindowCached())) {
            pgComputer.setAwaitingMaintenanceWindowCached(awaiting);
            changed = true;
        }
        // An unsaved computer keeps the new values in memory only; a saved one goes through update
        // and is announced.
        if (changed && pgComputer.getId() != null) {
            update(pgComputer);
        }
    }

    @Override
    @Transactional
    public void logMaintenanceWindowChanged(PgComputer pgComputer, boolean skipCheckForFiltersCount) {
        MaintenanceWindow mw = pgComputer.getMaintenanceWindow();
        // Example: a window named W gives "Maintenance window of endpoint X was set to W"; no
        // window gives "Maintenance window of endpoint X was removed".
        String message = String.format("Maintenance window of endpoint %s was %s", pgComputer.getEndpointName(),
                mw == null ? "removed" : "set to " + mw.getName());
        EndpointServer endpointServer = pgComputer.getEndpointServer();
        // With an endpoint server the audit entry carries its description and machine id;
        // otherwise only the endpoint name identifies the computer.
        if (endpointServer != null) {
            logService.logBySystemUser(LogLevel.AUDIT, endpointServer.getObjectDescription(), endpointServer.getMachineId(), message, message);
        } else {
            logService.logBySystemUser(LogLevel.AUDIT, pgComputer.getEndpointName(), message);
        }
    }

    @Override
    @Transactional
    public PgComputer setEndpointServer(PgComputer computer, EndpointServer endpointServer) {
        computer.setEndpointServer(endpointServer);
        // A new computer is only saved and not announced; a persisted one goes through update.
        return computer.getId() == null ? repository.save(computer) : update(computer);
    }

    /**
     * Recomputes the group status of the computers whose groups changed, hands them to the smart
     * group service for the WSUS group operations and announces them.
     */
    @Override
    @Transactional
    public void processComputerGroupChange(List<PgComputer> pgComputers) {
        // Only computers whose groups are recorded as changed go further, so callers can pass
        // whole batches.
        List<PgComputer> changed = pgComputers.stream().filter(c -> c.propertyChanged(PgComputer.PROPERTY_GROUP))
                .collect(Collectors.toList());
        if (changed.isEmpty()) {
            return;
        }
        changed.forEach(PgComputer::calculateGroupStatus);
        // The WSUS group update runs before the event is published.
        SmartGroupService smartGroups = smartGroupService.getIfAvailable();
        if (smartGroups != null) {
            smartGroups.updateWsusGroups(changed);
        }
        announceChanged(changed);
    }

    /**
     * true: smart groups the endpoint now matches; false: those it no longer matches.
     */
    @Override
    @Transactional
    public PgComputer updateComputerGroups(Map<Boolean, Set<SavedFilter>> splittedByGroupType, EndpointServer endpoint) throws PermissionException {
        // The endpoint server's computer, preferring one not marked deleted; null is returned when
        // there is none.
        PgComputer computer = readByEndpointServer(endpoint).stream().min(Comparator.comparing(PgComputer::getDeleted)).orElse(null);
        if (computer == null) {
            return null;
        }
        // Removals for smart groups the endpoint left run before additions for those it joined.
        for (SavedFilter removed : splittedByGroupType.getOrDefault(Boolean.FALSE, Collections.emptySet())) {
            // the default group is left to normalizeDefaultGroup: removed and added back, it would be re-saved while deleted
            computer.removeGroups(removed.getComputerGroups().stream().filter(g -> !isDefaultGroup(g)).collect(Collectors.toList()));
        }
        for (SavedFilter added : splittedByGroupType.getOrDefault(Boolean.TRUE, Collections.emptySet())) {
            // A smart group with no groups is skipped, so the helper is never asked to resolve it.
            if (!added.getComputerGroups().isEmpty()) {
                helper.resolveGroupForComputer(computer, added, true);
            }
        }
        // The default group is added or dropped once, after all removals and additions.
        normalizeDefaultGroup(computer);
        repository.save(computer);
        // Saving happens before processComputerGroupChange, which recalculates the group status
        // and announces only if the groups are recorded as changed.
        processComputerGroupChange(Collections.singletonList(computer));
        return computer;
    }

    @Override
    @Transactional
    public void addSmartGroupToComputers(SavedFilter savedFilter, Collection<PgComputer> createdComputers) throws PermissionException {
        // A smart group without groups, or no computers, returns before anything is resolved.
        if (savedFilter.getComputerGroups().isEmpty() || createdComputers.isEmpty()) {
            return;
        }
        List<PgComputer> changed = new ArrayList<>();
        for (PgComputer computer : createdComputers) {
            helper.resolveGroupForComputer(computer, savedFilter, true);
            dropDefaultGroupsIfOthers(computer);
            // Only computers whose groups changed are saved and processed.
            if (computer.propertyChanged(PgComputer.PROPERTY_GROUP)) {
                changed.add(computer);
            }
        }
        repository.saveAll(changed);
        processComputerGroupChange(changed);
    }

    @Override
    @Transactional
    public void removeSmartGroupFromComputers(SavedFilter savedFilter, Collection<PgComputer> computers) throws PermissionException {
        List<PgComputer> changed = new ArrayList<>();
        for (PgComputer computer : computers) {
            computer.removeGroups(savedFilter.getComputerGroups());
            normalizeDefaultGroup(computer);
            if (computer.propertyChanged(PgComputer.PROPERTY_GROUP)) {
                changed.add(computer);
            }
        }
        repository.saveAll(changed);
        processComputerGroupChange(changed);
    }

    @Override
    @Transactional
    public ComputerGroup resolveGroupForComputer(PgComputer computer, SavedFilter savedFilter, boolean skipFiltersCount) throws PermissionException {
        // Delegates to the helper with the arguments unchanged.
        return helper.resolveGroupForComputer(computer, savedFilter, skipFiltersCount);
    }

    /**
     * A smart group that is now for patching brings its groups to the computers; one that no
     * longer is takes them away.
     */
    @Override
    @Transactional
    public void updateForPatchingGroups(SavedFilter removedFilter, List<PgComputer> computers) throws PermissionException {
        // A null or false forPatching flag takes the smart group's groups away.
        if (Boolean.TRUE.equals(removedFilter.getForPatching())) {
            addSmartGroupToComputers(removedFilter, computers);
        } else {
            removeSmartGroupFromComputers(removedFilter, computers);
        }
    }

    /**
     * Moves the group memberships of all computers (but the excluded ones) in the from status to
     * the to status.
     */
    @Override
    @Transactional
    public void updateComputerGroupStatusByStatusWithExclusion(GroupStatus fromStatus, GroupStatus toStatus, Set<Long> excludeComputerIds) {
        // The join can return a computer once per matching group, hence distinct; the query
        // filters on the status of the joined group, and moveGroupStatus then changes the
        // computer's membership statuses.
        List<PgComputer> computers = em.createQuery(
                "select distinct c from PgComputer c join c.groups cg where cg.status = :status", PgComputer.class)
                .setParameter("status", fromStatus).getResultList();
        // A null exclusion set excludes nothing.
        moveGroupStatus(computers.stream().filter(c -> excludeComputerIds == null || !excludeComputerIds.contains(c.getId()))
                .collect(Collectors.toList()), fromStatus, toStatus);
    }

    /**
     * Moves the group memberships of the given computers in the from status to the to status.
     */
    @Override
    @Transactional
    public void updateComputerGroupStatusByStatus(GroupStatus fromStatus, GroupStatus toStatus, Collection<Long> computerIds) {
        if (computerIds == null || computerIds.isEmpty()) {
            return;
        }
        // Ids of unknown computers are simply not found and ignored.
        moveGroupStatus(repository.findAllById(computerIds), fromStatus, toStatus);
    }

    private void moveGroupStatus(List<PgComputer> computers, GroupStatus fromStatus, GroupStatus toStatus) {
        List<PgComputer> changed = new ArrayList<>();
        for (PgComputer computer : computers) {
            boolean moved = false;
            // Every membership in the from status moves, not only the first; computers with none
            // are neither recalculated nor saved.
            for (ComputerToGroupStatus c2g : computer.getGroupStatuses()) {
                if (c2g.getStatus() == fromStatus) {
                    c2g.setStatus(toStatus);
                    moved = true;
                }
            }
            if (moved) {
                computer.calculateGroupStatus();
                changed.add(computer);
            }
        }
        // Saved without a change event.
        repository.saveAll(changed);
    }

    @Override
    @Transactional
    public void updatePgComputers(Collection<Long> computerIds) {
        for (PgComputer computer : readById(computerIds)) {
            // Computers without an endpoint server are skipped; the others are refreshed from it
            // with a forced compliance calculation.
            if (computer.getEndpointServer() != null) {
                updatePgComputer(computer, computer.getEndpointServer(), true);
            }
        }
    }

    @Override
    @Transactional
    public void updateComputerFromEndpoint(EndpointServer endpointServer) {
        for (PgComputer computer : readByEndpointServer(endpointServer)) {
            // Refreshed without forcing a compliance calculation.
            updatePgComputer(computer, endpointServer, false);
        }
    }

    @Override
    @Transactional
    public void setComputerMaintenanceWindow(Long pgComputerId, Long newMWId) {
        PgComputer computer = repository.findById(pgComputerId).orElse(null);
        if (computer == null) {
            // An unknown computer id only logs a warning.
            log.warn("Computer {} not found, its maintenance window is not set", pgComputerId);
            return;
        }
        // A null window id clears the computer's window.
        MaintenanceWindow mw = newMWId == null ? null : maintenanceWindowService.getMaintenanceWindow(newMWId);
        helper.setComputerMaintenanceWindow(computer, mw);
        // Only a recorded window change leads to saving, announcing and an audit entry.
        if (computer.propertyChanged(PgComputer.PROPERTY_MW)) {
            update(computer);
            logMaintenanceWindowChanged(computer, true);
        }
    }

    /**
     * The computer of the endpoint server; a new one when there is none. Without a configured
     * maintenance window the computer's window flags are brought up to date.
     */
    @Override
    @Transactional
    public PgComputer findOrCreatePgComputer(EndpointServer epServer, boolean isMaintenanceWindowConfigured) {
        // The lookup skips the component fetch.
        PgComputer computer = findPersistedComputer(epServer, true, false);
        if (computer == null) {
            return createPgComputer(epServer, true);
        }
        // A computer found only by domain name and addresses is linked to the endpoint server
        // here.
        if (computer.getEndpointServer() == null) {
            computer.setEndpointServer(epServer);
        }
        if (!isMaintenanceWindowConfigured) {
            helper.updateMwDependentProperties(computer);
        }
        // It is saved and announced only when something was recorded; otherwise the loaded
        // instance is returned as is.
        if (computer.hasChanges()) {
            return update(computer);
        }
        return computer;
    }

    /**
     * Gives the default group to every computer that has none.
     */
    @Override
    @Transactional
    public void assignDefaultGroup() {
        List<PgComputer> computers = getComputersWithNoGroupsForPatching();
        for (PgComputer computer : computers) {
            try {
                addDefaultGroup(computer);
            } catch (PermissionException e) {
                log.error("Cannot add the default group to computer {}", computer, e);
            }
        }
        // Every computer of the batch is recalculated and saved, including one whose default group
        // could not be added; only those whose groups changed reach the smart group service and
        // the event.
        computers.forEach(PgComputer::calculateGroupStatus);
        repository.saveAll(computers);
        processComputerGroupChange(computers);
    }

    @Override
    @Transactional
    public void updateComputersOnMaintenanceWindowUpdate(List<Long> computerIds) {
        // The helper both updates the properties and reports whether any changed, so the filter
        // also performs the update.
        List<PgComputer> changed = readById(computerIds).stream().filter(helper::updateMwDependentProperties)
                .collect(Collectors.toList());
        repository.saveAll(changed);
        announceChanged(changed);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A computer without groups gets the default one; one with other groups loses the default.
     */
    private void normalizeDefaultGroup(PgComputer computer) throws PermissionException {
        // Example: no memberships give the default group; default plus G drops the default; the
        // default alone stays.
        if (computer.getGroupStatuses().isEmpty()) {
            addDefaultGroup(computer);
        } else {
            dropDefaultGroupsIfOthers(computer);
        }
    }

    private static void dropDefaultGroupsIfOthers(PgComputer computer) {
        List<ComputerGroup> defaults = computer.getGroups().stream().filter(PgComputerServiceImpl::isDefaultGroup)
                .collect(Collectors.toList());
        // Defaults are dropped only when another group remains; a computer whose groups are all
        // defaults, such as the internal and the WSUS default, keeps them.
        if (!defaults.isEmpty() && defaults.size() < computer.getGroups().size()) {
            computer.removeGroups(defaults);
        }
    }

    static boolean isDefaultGroup(ComputerGroup group) {
        // A group counts as default by source and name together: the internal default name under
        // INTERNAL or the WSUS default name under WSUS.
        return group.getSource() == ComputerGroupSource.INTERNAL && ComputerGroup.DEFAULT_INTERNAL_GROUP_NAME.equals(group.getName())
                || group.getSource() == ComputerGroupSource.WSUS && ComputerGroup.DEFAULT_WSUS_GROUP_NAME.equals(group.getName());
    }

    private static HashSet<Long> ids(Collection<PgComputer> computers) {
        return computers.stream().map(PgComputer::getId).collect(Collectors.toCollection(HashSet::new));
    }

    private void announceChanged(List<PgComputer> computers) {
        // Computers without recorded changes are dropped; if none remain, no event is published.
        List<PgComputer> changed = computers.stream().filter(PgComputer::hasChanges).collect(Collectors.toList());
        if (!changed.isEmpty()) {
            publish(null, null, changed);
        }
    }

    /**
     * Publishes one event for the computers not already being announced on this thread. Their
     * recorded changes stay: asynchronous listeners read them after the publication returns.
     */
    private void publish(List<PgComputer> added, List<PgComputer> removed, List<PgComputer> changed) {
        // The per-thread map is keyed by identity, so only the very instances being announced are
        // held back, not equal copies of them.
        Map<PgComputer, Boolean> inProgress = PUBLISHING.get();
        List<PgComputer> all = new LinkedList<>();
        PgComputerChangeEvent event = new PgComputerChangeEvent(this);
        // Each of the three lists is set on the event only when given and non-empty, after
        // removing computers already being announced on this thread.
        if (added != null && !added.isEmpty()) {
            event.setAdded(notInProgress(added, inProgress));
            all.addAll(event.getAdded());
        }
        if (removed != null && !removed.isEmpty()) {
            event.setRemoved(notInProgress(removed, inProgress));
            all.addAll(event.getRemoved());
        }
        if (changed != null && !changed.isEmpty()) {
            event.setChanged(notInProgress(changed, inProgress));
            all.addAll(event.getChanged());
        }
        // Example: a listener reacting to computer A calls update(A); A is still in the map, so
        // the nested publish finds nothing left and returns without an event.
        if (all.isEmpty()) {
            return;
        }
        // The computers are marked before publishing so that nested calls from listeners on this
        // thread see them.
        all.forEach(c -> inProgress.put(c, Boolean.TRUE));
        try {
            eventPublisher.publishEvent(event);
        } finally {
            // Removed in finally, so a listener that throws does not leave computers held back
            // from later announcements on this thread.
            all.forEach(inProgress::remove);
        }
    }

    private static List<PgComputer> notInProgress(List<PgComputer> computers, Map<PgComputer, Boolean> inProgress) {
        // containsKey on the IdentityHashMap compares references, not equals.
        return computers.stream().filter(c -> !inProgress.containsKey(c)).collect(Collectors.toList());
    }
}
