/*
 * Main contract for PgComputer entities. It covers reading computers by uid, id, endpoint server,
 * discovery source, group, tag, OS or maintenance window, and creating, updating, saving and
 * deleting them. It also keeps their groups, group statuses, maintenance and suspension windows
 * and endpoint server links in step. Several update and search methods take a skipFiltersCount or
 * skipCheckForFiltersCount flag, and several group-changing methods declare PermissionException.
 * Callers that need extra related data pass a FetchComputerComponentsCfg to the overloads that
 * accept one.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.maintenancewindow.dtos.MaintenanceWindowActions;
import com.branovia.model.ComputerGroup;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.Tag;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.dtos.UpdatePgComputerGroupDto;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdatePgComputerGroupResult;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.dtos.PgComputerBaseDto;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PgComputerService {

    /**
     * Takes one uid and returns one computer, preferring one not marked deleted when several share
     * the uid.
     */
    PgComputer readByUidPreferringNotDeleted(String uid);

    List<PgComputer> readByEndpointServerId(Long endpointServerId);

    /**
     * Same lookup, with a FetchComputerComponentsCfg selecting extra components to read, as
     * described for getComputer in PgComputerReadService.
     */
    List<PgComputer> readByEndpointServerId(Long endpointServerId, FetchComputerComponentsCfg cfg);

    PgComputer create(PgComputer pgComputer);

    PgComputer update(PgComputer computer);

    /**
     * Variant of update whose flag lets the caller skip the filters-count check.
     */
    PgComputer update(PgComputer computer, final boolean skipCheckForFiltersCount);

    /**
     * Returns lightweight PgComputerBaseDto rows, not entities: orphans, plus computers with no
     * discovery source or the given one, whose uid is not in uids.
     */
    List<PgComputerBaseDto> readIdsOrphanOrByNullOrDiscoverySourceAndUidNotIn(DiscoverySource discoverySource, Collection<String> uids);

    List<PgComputerBaseDto> readOrphanOrByNullOrDiscoverySource(DiscoverySource discoverySource);

    List<ComputerGroup> getGroupsByUids(Collection<String> uids);

    List<PgComputer> readByDsAndEpNotThatDiscoverySourceAndUidNotIn(DiscoverySource discoverySource, Collection<String> uids);

    void delete(PgComputer pgComputer);

    /**
     * Removes every listed id in one call.
     */
    void deleteAllByIds(List<Long> notFounds);

    List<PgComputer> readByDsAndEpNotThatDiscoverySource(DiscoverySource discoverySource);

    List<PgComputer> readAllNotDeleted();

    List<PgComputer> readAllManagedWithEPSrvs();

    List<PgComputer> readByEndpointServer(EndpointServer endpointServer);

    List<PgComputer> getComputersByGroup(ComputerGroup computerGroup);

    /**
     * Declares PermissionException, unlike the plain create and update.
     */
    void addDefaultGroup(PgComputer computer) throws PermissionException;

    List<Long> getComputersIdsByGroups(Collection<Long> groups);

    List<PgComputer> getComputersWithNoGroupsForPatching();

    /**
     * Each key pairs two ids and maps to a list of ids, and only the given endpoint server ids are
     * considered.
     */
    Map<Pair<Long, Long>, List<Long>> getComputerIdsAndSavedFiltersByEndpointServerIds(List<Long> endpointServerIds);

    /**
     * Returns an int here, while the read service's count by groups returns a long.
     */
    int countComputersByGroups(Collection<ComputerGroup> groups);

    List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHolders(
            Collection<ComputerGroup> groups);

    List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHoldersByGroupIds(
            Collection<Long> groupIds);

    /**
     * The flag lets the caller skip filter counting; searchComputersByQueryOnly takes the query
     * alone.
     */
    SearchResult<PgComputer> searchComputers(JsonQuery query, boolean skipFiltersCount);

    SearchResult<PgComputer> searchComputersByQueryOnly(JsonQuery query);

    List<PgComputer> readById(Collection<Long> computerIds);

    /**
     * The caller supplies the ComputerComplianceService, as it does for removeGroupsFromComputers,
     * and group ids arrive as an array.
     */
    UpdatePgComputerGroupResult addGroupsToComputers(JsonQuery query, boolean skipFiltersCount, Long[] groupIds,
            ComputerComplianceService complianceService) throws PermissionException;

    void resolveGroupForComputerOnUpdateDs(PgComputer computer);

    int countComputersByOsList(Collection<OsName> osNames);

    PgComputer save(PgComputer computer);

    /**
     * @param maintenanceWindowId Long
     * @return List &lt;PgComputer&gt; computers associated with given MW
     */
    List<PgComputer> readComputersByMaintenanceWindow(Long maintenanceWindowId);

    /**
     * Count counterpart of readComputersByMaintenanceWindow, taking the same window id.
     */
    int countComputersByMaintenanceWindow(Long maintenanceWindowId);

    /**
     * The MaintenanceWindowActions argument tells the implementation what to do with the window
     * for the listed computers.
     */
    void updateMaintenanceWindowToComputers(List<PgComputer> pgComputers, Long maintenanceWindowId, MaintenanceWindowActions maintenanceWindowActions);

    void updateSuspensionWindowToComputers(ComputerSuspension suspension, Collection<PgComputer> updatedComputers);

    boolean updateSkipNextSuspension(PgComputer computer);

    /**
     * Moves computers from the old endpoint server to the new one and declares
     * PermissionException.
     */
    void changeEndpointServer(EndpointServer oldEndpointServer, EndpointServer newEndpointServer) throws PermissionException;

    List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHolders(Collection<UpdatePatch> updates, Collection<ComputerGroup> groups);

    List<ComputerUpdateStatusDataDto> getComputerUpdateStatusDataHoldersByPlan(Long remediationPlanId,
                                                                               Collection<ComputerGroup> groups);

    /**
     * Saves a whole list in one call, whereas save takes and returns a single computer.
     */
    void saveAll(List<PgComputer> computers);

    void markAppropriateComputersForDelete();

    /**
     * Takes a cutoff date; deleted computers whose last sync time is before it are removed
     * permanently.
     */
    void permanentlyDeleteDeletedWithLastSyncTimeOlderThen(Date beforeDate);

    void deleteByEndpointServer(EndpointServer endpointServer);

    void setPowerShellSupportedByEndpoint(EndpointServer epServer, boolean psSupport);

    List<Long> readAllWithoutCompliance();

    /**
     * Returns the computers it changed; etcParsers is passed as a plain array alongside the
     * parser.
     */
    List<PgComputer> clearComputersDataByVulnParser(PgVulnerabilityParser parser, Collection<PgComputer> computers, final String[] etcParsers);

    void deleteAllByComputerManagementAndEmptyParsers(ComputerManagement computerManagement);

    List<PgComputer> readManagedRelevantByOsFamilyAndGroupsIds(OsFamily osFamily, Collection<Long> groupsIds);

    /**
     * Applicable counterpart of readManagedRelevantByOsFamilyAndGroupsIds, returning ids as a
     * HashSet instead of entities.
     */
    HashSet<Long> readManagedApplicableByOsFamilyAndGroupsIds(OsFamily osFamily, Collection<Long> groupsIds);

    List<PgComputer> readAllManagedRelevantByRpIds(Collection<Long> remediationPlanIds);

    /**
     * Same id-only counterpart, keyed by remediation plan ids instead of OS family and groups.
     */
    HashSet<Long> readAllManagedApplicableByRpIds(Collection<Long> remediationPlanIds);

    PgComputer findMatchByFullDomainNameAndIps(String fullDomainName, List<String> ipAddresses);

    /**
     * Overload that adds a FetchComputerComponentsCfg to the domain-name-and-IPs match.
     */
    PgComputer findMatchByFullDomainNameAndIps(String fullDomainName, List<String> ipAddresses, FetchComputerComponentsCfg cfg);

    /**
     * One IP can match several computers, so a list is returned.
     */
    List<PgComputer> findMatchByIp(String ipAddress, FetchComputerComponentsCfg cfg);

    void updatePgComputer(PgComputer pgComputer, EndpointServer epServer, boolean skipCheckForFiltersCount);

    PgComputer createPgComputer(EndpointServer epServer, boolean skipCheckForFiltersCount);

    /**
     * method allow to identify matching one between persisted PgComputer instances
     * @param epServer the EP server instance
     * @return found instance or null
     */
    PgComputer findPersistedComputer(EndpointServer epServer, boolean skipCheckForFiltersCount, boolean loadRelatedEntities);

    void updateCachedProperties(PgComputer pgComputer);

    List<PgComputer> readManagedRelevantByGroupsAndPatches(Collection<Long> groupsIds, List<UpdatePatch> updates);

    /**
     * Narrows by plan ids, group ids and patches together and returns only ids, as a Set.
     */
    Set<Long> readManagedApplicableByRpsGroupsAndPatches(Collection<Long> remediationPlanIds,
                                                                Collection<Long> groupsIds,
                                                                List<UpdatePatch> updates);
    Set<Tag> getTags(PgComputer computer);

    List<PgComputer> getComputersByTag(Tag tag);

    List<Long> getComputersIdsByTag(Tag tag);

    //reading data only from non-deleted PgComputers
    Set<Long> validateIdsExistForNonDeletedComputers(Collection<Long> ids);

    void logMaintenanceWindowChanged(PgComputer pgComputer, boolean skipCheckForFiltersCount);

    /**
     * Returns a PgComputer, so callers can continue with the returned instance after linking.
     */
    PgComputer setEndpointServer(PgComputer computer, EndpointServer endpointServer);

    void processComputerGroupChange(List<PgComputer> pgComputers);

    void removeGroupsFromComputers(JsonQuery query, boolean skipFiltersCount, UpdatePgComputerGroupDto groupDto, ComputerComplianceService complianceService) throws PermissionException;

    /**
     * The Boolean key splits saved filters into two kinds of group; the result is the computer for
     * the given endpoint.
     */
    PgComputer updateComputerGroups(Map<Boolean, Set<SavedFilter>> splittedByGroupType, EndpointServer endpoint) throws PermissionException;

    void addSmartGroupToComputers(SavedFilter savedFilter, Collection<PgComputer> createdComputers) throws PermissionException;

    /**
     * Inverse of addSmartGroupToComputers for a single saved filter.
     */
    void removeSmartGroupFromComputers(SavedFilter savedFilter, Collection<PgComputer> computers) throws PermissionException;

    /**
     * Resolving groups for computer -
     * Calling to getGroupsMatchingComputer from filters repository
     * Setting groups to computer
     *
     *
     * If no group are available, the default group will set
     * @param computer computer
     * @param savedFilter "after" in case of group create, "before" in case of group update, "oldFilter" in case of group delete
     * @param skipFiltersCount Whether to skip filters count
     * @throws PermissionException in case of no permission to computer filters
     */
    ComputerGroup resolveGroupForComputer(PgComputer computer, SavedFilter savedFilter, boolean skipFiltersCount) throws PermissionException;

    /**
     * @param computerIds computer ids list
     * @return returning endpoints ids by computer ids
     */
    Set<Long> getEndpointServersIdsByCompIds(Collection<Long> computerIds);

    void updateForPatchingGroups(SavedFilter removedFilter, List<PgComputer> computers) throws PermissionException;

    /**
     * Transferring from {@param fromStatus} to {@param toStatus} with optional excluding of specific computers ids
     */
    void updateComputerGroupStatusByStatusWithExclusion(GroupStatus fromStatus, GroupStatus toStatus, Set<Long> excludeComputerIds);

    /**
     *
     * @param fromStatus from
     * @param toStatus to
     * @param computerIds ids of the computers whose group statuses move
     */
    void updateComputerGroupStatusByStatus(GroupStatus fromStatus, GroupStatus toStatus, Collection<Long> computerIds);

    /**
     * Counting computers by the given group statuses
     * @param groupStatuses list of group statuses
     * @return count of computers matching above parameters
     */
    int countComputersByGroupStatus(List<GroupStatus> groupStatuses);

    /**
     * Builds id pairs for the given endpoint server ids; equal pairs collapse in the Set.
     */
    Set<Pair<Long, Long>> getEndpointIdsPaired(Set<Long> endpointServerIds);

    void updatePgComputers(Collection<Long> computerIds);

    void updateComputerFromEndpoint(EndpointServer endpointServer);

    void setComputerMaintenanceWindow(Long pgComputerId, Long newMWId);

    /**
     * Returns an existing or a new computer; the boolean says whether a maintenance window is
     * configured.
     */
    PgComputer findOrCreatePgComputer(EndpointServer epServer, boolean isMaintenanceWindowConfigured);

    void assignDefaultGroup();

    DiscoverySourceType getDiscoverySourceTypeByEndpointServerId(Long endpointServerId);

    /**
     * Set in and Set out, so repeated uids cannot appear in either.
     */
    Set<PgComputer> findAllByUids(Set<String> uids);

    void updateComputersOnMaintenanceWindowUpdate(List<Long> computerIds);

    /**
     * Returns ids of computers that target the WSUS server with the given id.
     */
    List<Long> getPgComputerIdsTargetingToPgWsusServerByWsusId(Long id);
}
