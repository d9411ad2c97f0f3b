/*
 * Spring Data JPA repository of PgComputer queries: lookups by uid, endpoint server, groups,
 * maintenance window, OS and group status, id and count projections, and bulk deletes of a
 * computer's update-status, suspension and compliance rows. Most queries treat a computer as live
 * when its deleted flag is false or null. Group queries join the c.groups membership rows, which
 * yields one row per membership unless distinct is used. The methods share no state.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.ComputerGroup;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.Tag;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.dto.PgComputerGroupInfoRepositoryDto;
import com.branovia.rest.dtos.PgComputerBaseDto;
import com.branovia.utils.ComputerManagement;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Queries on PgComputer for the patch-governance services. "Orphan" computers have no endpoint
 * server.
 */
public interface PgComputerRepository extends JpaRepository<PgComputer, Long> {

    List<PgComputer> findByUid(String uid);

    List<PgComputer> findByUidIn(Collection<String> uids);

    List<PgComputer> findByEndpointServer(EndpointServer endpointServer);

    /**
     * Compares the endpoint server's id through the path, so the caller needs no loaded
     * EndpointServer entity.
     */
    @Query("select c from PgComputer c where c.endpointServer.id = :epId")
    List<PgComputer> findByEndpointServerId(@Param("epId") Long endpointServerId);

    @Query("select c from PgComputer c where c.deleted = false or c.deleted is null")
    List<PgComputer> findAllNotDeleted();

    /**
     * Only live computers that have an endpoint server and are MANAGED match; UNMANAGED or
     * otherwise-managed ones are skipped.
     */
    @Query("select c from PgComputer c where c.endpointServer is not null and (c.deleted = false or c.deleted is null)"
            + " and c.computerManagement = com.branovia.utils.ComputerManagement.MANAGED")
    List<PgComputer> findAllManagedWithEndpointServer();

    /**
     * The left join keeps computers with no endpoint server (ep is null). A computer of source ds
     * matches when it has no server, its server has no source, or its server has the same source
     * ds.
     */
    @Query("select new com.branovia.rest.dtos.PgComputerBaseDto(c.id, ep.id) from PgComputer c left join c.endpointServer ep"
            + " where c.discoverySource = :ds and (ep is null or ep.discoverySource is null or ep.discoverySource = :ds)")
    List<PgComputerBaseDto> findOrphanOrByNullOrDiscoverySource(@Param("ds") DiscoverySource discoverySource);

    /**
     * Same match as findOrphanOrByNullOrDiscoverySource, minus the given uids. Under SQL rules a
     * computer whose uid is null makes "not in" unknown and is dropped.
     */
    @Query("select new com.branovia.rest.dtos.PgComputerBaseDto(c.id, ep.id) from PgComputer c left join c.endpointServer ep"
            + " where c.discoverySource = :ds and (ep is null or ep.discoverySource is null or ep.discoverySource = :ds)"
            + " and c.uid not in :uids")
    List<PgComputerBaseDto> findOrphanOrByNullOrDiscoverySourceAndUidNotIn(@Param("ds") DiscoverySource discoverySource,
            @Param("uids") Collection<String> uids);

    /**
     * Complement of findOrphanOrByNullOrDiscoverySource: the inner join drops computers without a
     * server, and only servers with a different, non-null source match.
     */
    @Query("select c from PgComputer c join c.endpointServer ep where c.discoverySource = :ds"
            + " and ep.discoverySource is not null and ep.discoverySource <> :ds")
    List<PgComputer> findByDsAndEpNotThatDiscoverySource(@Param("ds") DiscoverySource discoverySource);

    @Query("select c from PgComputer c join c.endpointServer ep where c.discoverySource = :ds"
            + " and ep.discoverySource is not null and ep.discoverySource <> :ds and c.uid not in :uids")
    List<PgComputer> findByDsAndEpNotThatDiscoverySourceAndUidNotIn(@Param("ds") DiscoverySource discoverySource,
            @Param("uids") Collection<String> uids);

    /**
     * Distinct collapses the repeated rows of a computer that belongs to several of the given
     * groups.
     */
    @Query("select distinct c from PgComputer c join c.groups cg where cg.group in :groups"
            + " and (c.deleted = false or c.deleted is null)")
    List<PgComputer> findByGroups(@Param("groups") Collection<ComputerGroup> groups);

    @Query("select distinct c.id from PgComputer c join c.groups cg where cg.group.id in :groupIds"
            + " and (c.deleted = false or c.deleted is null)")
    List<Long> findIdsByGroupIds(@Param("groupIds") Collection<Long> groupIds);

    /**
     * Counting distinct ids keeps a computer in two groups at 1, not 2.
     */
    @Query("select count(distinct c.id) from PgComputer c join c.groups cg where cg.group in :groups"
            + " and (c.deleted = false or c.deleted is null)")
    long countByGroups(@Param("groups") Collection<ComputerGroup> groups);

    /**
     * Navigating c.endpointServer.id in the select is an inner join in JPQL, so computers without
     * a server add no null id.
     */
    @Query("select distinct c.endpointServer.id from PgComputer c join c.groups cg where cg.group.id in :groupIds"
            + " and (c.deleted = false or c.deleted is null)")
    List<Long> findEndpointIdsByGroupIds(@Param("groupIds") Collection<Long> groupIds);

    @Query("select c.id from PgComputer c where c.endpointServer.id in :epIds")
    List<Long> findIdsByEndpointServerIds(@Param("epIds") Collection<Long> endpointServerIds);

    /**
     * If mw is null, "<> :mw" is unknown under SQL rules, so only computers with no window match.
     */
    @Query("select distinct c.id from PgComputer c join c.groups cg where cg.group in :groups"
            + " and (c.deleted = false or c.deleted is null) and (c.maintenanceWindow is null or c.maintenanceWindow <> :mw)")
    List<Long> findIdsByGroupsAndMaintenanceWindowNot(@Param("groups") Collection<ComputerGroup> groups,
            @Param("mw") MaintenanceWindow maintenanceWindow);

    /**
     * Same filter as findIdsByGroupsAndMaintenanceWindowNot, returning entities and leaving out
     * the excluded ids.
     */
    @Query("select distinct c from PgComputer c join c.groups cg where cg.group in :groups"
            + " and (c.deleted = false or c.deleted is null) and (c.maintenanceWindow is null or c.maintenanceWindow <> :mw)"
            + " and c.id not in :excluded")
    List<PgComputer> findByGroupsAndMaintenanceWindowNotAndIdNotIn(@Param("groups") Collection<ComputerGroup> groups,
            @Param("mw") MaintenanceWindow maintenanceWindow, @Param("excluded") Collection<Long> excludedIds);

    /**
     * The aliases name the values the projection reads. The result is not distinct: there is one
     * entry per membership, with the membership's own status. The endpoint-server path drops
     * computers without a server.
     */
    @Query("select c.id as computerId, c.endpointServer.id as endpointServerId, cg.status as groupStatus"
            + " from PgComputer c join c.groups cg where cg.group.id in :groupIds and (c.deleted = false or c.deleted is null)")
    List<PgComputerGroupInfoRepositoryDto> findGroupInfoByGroupIds(@Param("groupIds") Collection<Long> groupIds);

    /**
     * "groups is empty" selects live computers that have no membership rows at all.
     */
    @Query("select c from PgComputer c where (c.deleted = false or c.deleted is null) and c.groups is empty")
    List<PgComputer> findNotDeletedWithoutGroups();

    /**
     * The left joins keep computers with no group, or whose group has no saved filter; for those
     * the third element is null. There is one row per membership.
     */
    @Query("select c.id, c.endpointServer.id, sf.id from PgComputer c left join c.groups cg left join cg.group g"
            + " left join g.savedFilter sf where c.endpointServer.id in :epIds")
    List<Object[]> findIdsAndSavedFilterIdsByEndpointServerIds(@Param("epIds") Collection<Long> endpointServerIds);

    @Query("select count(c) from PgComputer c where c.osName in :osNames and (c.deleted = false or c.deleted is null)")
    long countByOsNameIn(@Param("osNames") Collection<OsName> osNames);

    @Query("select c from PgComputer c where c.maintenanceWindow.id = :mwId and (c.deleted = false or c.deleted is null)")
    List<PgComputer> findByMaintenanceWindowId(@Param("mwId") Long maintenanceWindowId);

    @Query("select count(c) from PgComputer c where c.maintenanceWindow.id = :mwId and (c.deleted = false or c.deleted is null)")
    long countByMaintenanceWindowId(@Param("mwId") Long maintenanceWindowId);

    /**
     * Needs deleted exactly true; a computer that never synced (null lastSyncTime) counts as older
     * than any date.
     */
    @Query("select c from PgComputer c where c.deleted = true and (c.lastSyncTime is null or c.lastSyncTime < :before)")
    List<PgComputer> findDeletedWithLastSyncTimeBefore(@Param("before") Date before);

    @Query("select c from PgComputer c where (c.deleted = false or c.deleted is null) and c.endpointServer is null"
            + " and c.computerManagement = com.branovia.utils.ComputerManagement.MANAGED")
    List<PgComputer> findNotDeletedManagedWithoutEndpointServer();

    /**
     * No deleted filter, so soft-deleted computers with no parsers are included.
     */
    @Query("select c from PgComputer c where c.computerManagement = :mgmt and c.parsers is empty")
    List<PgComputer> findByComputerManagementAndEmptyParsers(@Param("mgmt") ComputerManagement computerManagement);

    /**
     * Live MANAGED computers with no ComputerCompliance row yet.
     */
    @Query("select c.id from PgComputer c where (c.deleted = false or c.deleted is null)"
            + " and c.computerManagement = com.branovia.utils.ComputerManagement.MANAGED"
            + " and not exists (select cc from ComputerCompliance cc where cc.computer = c)")
    List<Long> findIdsWithoutCompliance();

    @Query("select distinct c from PgComputer c join c.groups cg where cg.group.id in :groupIds and c.osFamily = :osFamily"
            + " and (c.deleted = false or c.deleted is null) and c.computerManagement = com.branovia.utils.ComputerManagement.MANAGED")
    List<PgComputer> findManagedByOsFamilyAndGroupIds(@Param("osFamily") OsFamily osFamily, @Param("groupIds") Collection<Long> groupIds);

    /**
     * CycleStep and RemediationPlan are theta-joined: a computer matches when any of its groups is
     * used by a step of a given plan's cycle.
     */
    @Query("select distinct c from PgComputer c join c.groups cg, CycleStep st, RemediationPlan rp"
            + " where st.group = cg.group and rp.remediationCycle = st.cycle and rp.id in :rpIds"
            + " and (c.deleted = false or c.deleted is null) and c.computerManagement = com.branovia.utils.ComputerManagement.MANAGED")
    List<PgComputer> findManagedByRemediationPlanIds(@Param("rpIds") Collection<Long> remediationPlanIds);

    /**
     * Also requires at least one ComputerUpdateStatus of the computer for any of the given
     * updates.
     */
    @Query("select distinct c from PgComputer c join c.groups cg where cg.group.id in :groupIds"
            + " and (c.deleted = false or c.deleted is null) and c.computerManagement = com.branovia.utils.ComputerManagement.MANAGED"
            + " and exists (select s from ComputerUpdateStatus s where s.computer = c and s.update in :updates)")
    List<PgComputer> findManagedByGroupIdsAndUpdates(@Param("groupIds") Collection<Long> groupIds,
            @Param("updates") Collection<UpdatePatch> updates);

    /**
     * The tag is matched on the computer's endpoint server, not on the computer.
     */
    @Query("select distinct c from PgComputer c join c.endpointServer ep join ep.tags t where t = :tag")
    List<PgComputer> findByTag(@Param("tag") Tag tag);

    @Query("select c.id from PgComputer c where c.id in :ids and (c.deleted = false or c.deleted is null)")
    List<Long> findNotDeletedIdsIn(@Param("ids") Collection<Long> ids);

    @Query("select distinct c.endpointServer.id from PgComputer c where c.id in :ids and c.endpointServer is not null")
    List<Long> findEndpointServerIdsByIds(@Param("ids") Collection<Long> ids);

    /**
     * c.groupStatus is the computer's own status, unlike findByGroupIdsAndGroupStatus, which
     * checks the membership status cg.status.
     */
    @Query("select count(c) from PgComputer c where c.groupStatus in :statuses and (c.deleted = false or c.deleted is null)")
    long countByGroupStatusIn(@Param("statuses") Collection<GroupStatus> statuses);

    @Query("select c from PgComputer c where c.groupStatus = :status and (c.deleted = false or c.deleted is null)")
    List<PgComputer> findByGroupStatus(@Param("status") GroupStatus status);

    /**
     * No deleted filter, so soft-deleted computers with the status are returned.
     */
    @Query("select c from PgComputer c where c.id in :ids and c.groupStatus = :status")
    List<PgComputer> findByIdInAndGroupStatus(@Param("ids") Collection<Long> ids, @Param("status") GroupStatus status);

    @Query("select distinct c from PgComputer c join c.groups cg where cg.group.id in :groupIds and cg.status = :status")
    List<PgComputer> findByGroupIdsAndGroupStatus(@Param("groupIds") Collection<Long> groupIds, @Param("status") GroupStatus status);

    /**
     * Both sides are lowercased, so "PC1.Corp" matches "pc1.corp"; computers with a null name are
     * excluded first.
     */
    @Query("select c from PgComputer c where c.fullDomainName is not null and lower(c.fullDomainName) = lower(:fdn)")
    List<PgComputer> findByFullDomainNameIgnoreCase(@Param("fdn") String fullDomainName);

    /**
     * The pattern is used as given: the caller must add the % or _ wildcards, or it acts as an
     * exact match.
     */
    @Query("select c from PgComputer c where c.ipAddress like :pattern")
    List<PgComputer> findByIpAddressLike(@Param("pattern") String pattern);

    @Query("select c.id from PgComputer c where c.wsusUid = :wsusUid")
    List<Long> findIdsByWsusUid(@Param("wsusUid") String wsusUid);

    /**
     * Matches computers with a null wsusUid as well as those equal to nullWsusUid.
     */
    @Query("select c.id from PgComputer c where c.wsusUid is null or c.wsusUid = :nullUid")
    List<Long> findIdsOfPrimaryWsus(@Param("nullUid") String nullWsusUid);

    /**
     * A bulk JPQL delete: it bypasses entity callbacks and cascades, leaves already-loaded
     * entities stale, and returns the number of rows removed.
     */
    @Modifying
    @Query("delete from ComputerUpdateStatus s where s.computer.id in :ids")
    int deleteUpdateStatusesByComputerIds(@Param("ids") Collection<Long> computerIds);

    @Modifying
    @Query("delete from ComputerSuspension s where s.computer.id in :ids")
    int deleteSuspensionsByComputerIds(@Param("ids") Collection<Long> computerIds);

    /**
     * Selects the computers by id in a subquery, then removes their compliance rows in one bulk
     * statement with the same caveats as the other deletes.
     */
    @Modifying
    @Query("delete from ComputerCompliance cc where cc.computer in (select c from PgComputer c where c.id in :ids)")
    int deleteCompliancesByComputerIds(@Param("ids") Collection<Long> computerIds);
}
