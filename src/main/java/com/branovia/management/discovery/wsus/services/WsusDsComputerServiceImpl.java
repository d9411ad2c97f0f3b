/*
 * Reconciles computers reported by a WSUS discovery source with persisted patch-governance
 * computers and their endpoint servers. handleNewAndUpdatedPgComputers matches each reported
 * computer to a persisted one and creates an endpoint for any computer that has no match. For a
 * matched computer it copies changed fields through updatePgComputer and
 * createOrUpdateEndpointServer. It also builds group assignments, tag removals and WSUS group
 * operations, and all of these are applied after the loop together with a single refresh event.
 * For removal, removePgComputersByListAndReturnCorrespondentEndpointServerIds deletes computers
 * that were not reported and returns their endpoint ids, and syncRemovalToEndpointServers deletes
 * those endpoints unless they are connected. The discoverySource field is shared by every method:
 * the value it holds when a method runs is the one stamped on records and used in queries.
 */
package com.branovia.management.discovery.wsus.services;

import com.branovia.computergroups.SmartGroupFilter;
import com.branovia.computergroups.dtos.ComputerGroupOperationsDto;
import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.computergroups.services.WsusGroupsHelper;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.tags.services.TagService;
import com.branovia.event.ReadinessPropertyChangeEvent;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.Tag;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.rest.dtos.BaseDto;
import com.branovia.rest.dtos.PgComputerBaseDto;
import com.branovia.service.EndpointServerChangePublisher;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.Pair;
import com.branovia.vmanage.server.service.DiscoverySourcePrioUtil;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WsusDsComputerServiceImpl implements WsusDsComputerService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ApplicationEventPublisher applicationEventPublisher;

    private PgComputerService pgComputerService;

    private DiscoverySourcePrioUtil discoverySourcePrioUtil;

    private EndpointServerService endpointService;

    private EndpointServerChangePublisher eventPublisher;

    /**
     * Not injected; it is assigned only through setDiscoverySource. It is stamped on incoming
     * computers and new endpoints and is the key for the removal queries.
     */
    private DiscoverySource discoverySource;

    private WsusGroupsHelper wsusGroupsHelper;

    private SmartGroupService smartGroupService;

    private LogService logService;
    /**
     * Field-injected, unlike the other collaborators, and used only by restoreGroupTags.
     */
    @Autowired
    private TagService tagService;

    @Autowired
    public void setLogService(LogService logService) {
        this.logService = logService;
    }

    @Autowired
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Autowired
    public void setPgComputerService(PgComputerService pgComputerService) {
        this.pgComputerService = pgComputerService;
    }

    @Autowired
    public void setDiscoverySourcePrioUtil(DiscoverySourcePrioUtil discoverySourcePrioUtil) {
        this.discoverySourcePrioUtil = discoverySourcePrioUtil;
    }

    @Autowired
    public void setEndpointService(EndpointServerService endpointService) {
        this.endpointService = endpointService;
    }

    @Autowired
    public void setEventPublisher(EndpointServerChangePublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Autowired
    public void setWsusGroupsHelper(WsusGroupsHelper wsusGroupsHelper) {
        this.wsusGroupsHelper = wsusGroupsHelper;
    }

    @Autowired
    public void setSmartGroupService(SmartGroupService smartGroupService) {
        this.smartGroupService = smartGroupService;
    }

    /**
     * The value stored here stays in effect for every later call on this bean until it is
     * replaced.
     */
    @Override
    public void setDiscoverySource(WsusDiscoverySource discoverySource) {
        this.discoverySource = discoverySource;
    }

    /**
     * Runs in one transaction. Events, group assignments and WSUS group operations are collected
     * per computer and sent only after the whole list has been processed.
     */
    @Override
    @PermitAll
    @Transactional
    public void handleNewAndUpdatedPgComputers(List<PgComputer> pgComputers, boolean mergeEndpointsByHostnameOnly) throws PermissionException {
        // Endpoints to newly assign, grouped by computer group, applied in bulk by
        // initializeAssignComputerToComputerGroups after the loop.
        Map<ComputerGroup, List<EndpointServer>> epByGroups = new HashMap<>();
        EndpointServerRefreshDetailsEvent event = new EndpointServerRefreshDetailsEvent();

        // Filled by setWsusGroupOperations: groups with status READY go to immediateOperations,
        // all other groups go to delayedOperations.
        ComputerGroupOperationsDto immediateOperations = new ComputerGroupOperationsDto();
        ComputerGroupOperationsDto delayedOperations = new ComputerGroupOperationsDto();

        final Set<String> wsusPgComputerUids = pgComputers.stream().map(PgComputer::getUid).collect(Collectors.toSet());
        // One batch lookup by uid instead of one query per computer. Collectors.toMap throws
        // IllegalStateException if two persisted computers share a uid.
        final Map<String, PgComputer> persistedPgComputers = pgComputerService.findAllByUids(wsusPgComputerUids).stream()
                .collect(Collectors.toMap(PgComputer::getUid, Function.identity()));
        for (PgComputer pgComputer : pgComputers) {
            // WSUS-sourced groups the persisted computer is currently assigned to
            Set<ComputerGroup> wsusLocalComputerGroups = Collections.emptySet();
            // The groups WSUS reports for this computer, compared below with the WSUS groups the
            // persisted computer already holds.
            Set<ComputerGroup> groups = pgComputer.getGroups();
            pgComputer.getGroupStatuses().clear();
            // Stamped before updatePgComputer, which compares the persisted discovery source with
            // this one.
            pgComputer.setDiscoverySource(discoverySource);
            PgComputer persisted = persistedPgComputers.get(pgComputer.getUid());
            if (persisted == null) {
                // With hostname-only merging the IP list is replaced by null, so matching is
                // attempted on the full domain name and a null IP list.
                List<String> ips = mergeEndpointsByHostnameOnly ? null : pgComputer.getIps();
                persisted = pgComputerService.findMatchByFullDomainNameAndIps(pgComputer.getFullDomainName(), ips);
            }
            // No match: the endpoint is created first and its id recorded as added.
            // findOrCreatePgComputer then yields a computer bound to it, which receives the
            // reported fields. wsusLocalComputerGroups stays empty, so every reported group is
            // queued for assignment.
            if (persisted == null) {
                EndpointServer endpointServer = endpointService.create(endpointServerFromComputer(pgComputer));
                event.getAdded().add(endpointServer.getId());
                persisted = pgComputerService.findOrCreatePgComputer(endpointServer, true);
                boolean wasUpdated = updatePgComputer(persisted, pgComputer);
                if (wasUpdated) {
                    pgComputerService.update(persisted, false);
                }
            } else {
                // Read before updatePgComputer, which resets the deleted flag; a revived
                // soft-deleted computer forces a compliance recalculation when saved.
                boolean forceComplianceCalculation = Boolean.TRUE.equals(persisted.getDeleted());
                boolean wasUpdated = updatePgComputer(persisted, pgComputer);
                // Uses the persisted computer's groups before any new assignment from this run, so
                // only groups held locally but not reported are turned into operations.
                setWsusGroupOperations(persisted, groups, immediateOperations, delayedOperations);
                // Only WSUS-sourced groups take part in the two set differences below; groups from
                // other sources are never queued or untagged here.
                wsusLocalComputerGroups = persisted.getGroups().stream()
                        .filter(cg -> cg.getSource() == ComputerGroupSource.WSUS)
                        .collect(Collectors.toSet());
                // The endpoint is synced only when the computer itself changed, so an unchanged
                // computer leaves its endpoint untouched.
                if (wasUpdated) {
                    pgComputerService.update(persisted, forceComplianceCalculation);
                    createOrUpdateEndpointServer(event, persisted);
                }
            }

            // Groups reported but not yet held locally. Example: reported {A, B} and local WSUS
            // groups {B, C} queue this endpoint for A only.
            for (ComputerGroup group : org.apache.commons.collections4.CollectionUtils.subtract(groups, wsusLocalComputerGroups)) {
                epByGroups.computeIfAbsent(group, g -> new LinkedList<>()).add(persisted.getEndpointServer());
            }

            // Groups held locally but no longer reported; with the example above this is C, whose
            // tag is removed from the endpoint.
            for (ComputerGroup unassigned : org.apache.commons.collections4.CollectionUtils.subtract(wsusLocalComputerGroups, groups)) {
                // Groups for which isSpecialWsusGroup returns true keep their tag even when WSUS
                // stops reporting them.
                if (ComputerGroup.isSpecialWsusGroup(unassigned.getName())) {
                    continue;
                }
                // The tag is looked up through its group, and the removal is audit-logged as the
                // system user before the tag is taken off.
                Tag groupTagToRemove = smartGroupService.getOrCreateTagByComputerGroup(unassigned);
                if (groupTagToRemove != null) {
                    String message = String.format("Tag %s was removed from endpoint %s because of synchronization with WSUS groups", groupTagToRemove.getName(), persisted.getEndpointServer().getName());
                    logService.logBySystemUser(LogLevel.AUDIT, persisted.getEndpointServer().getObjectDescription(), persisted.getEndpointServer().getMachineId(), message, message);
                    persisted.getEndpointServer().removeTag(groupTagToRemove);
                }
            }
        }

        // One refresh event covers every endpoint added or changed in this batch.
        eventPublisher.sendRefreshEvent(event);

        smartGroupService.initializeAssignComputerToComputerGroups(epByGroups);

        wsusGroupsHelper.createGroupOperationActions(immediateOperations, delayedOperations);
    }

    /**
     * Used only for a newly created endpoint. It finds each group's saved filter and reads its
     * entries of the "source,tagName" filter type. It then adds the tag each entry names, so
     * tag-based group membership carries over to the new endpoint.
     */
    private void restoreGroupTags(EndpointServer endpointServer, Set<ComputerGroup> wsusGroups) {
        String tagsType = SmartGroupFilter.getFilter("source,tagName").getType();
        wsusGroups.stream()
                .map(ComputerGroup::getSavedFilter)
                .filter(Objects::nonNull)
                .flatMap(sf -> smartGroupService.readFilters(sf.getName()).stream())
                .filter(flt -> flt.getType().equals(tagsType))
                .forEach(flt -> {
                    // Only the first element of the first value is read; it is split on the comma
                    // into a TagSource constant name and a tag name. TagSource.valueOf throws
                    // IllegalArgumentException for a name that is not a constant.
                    String[] sourceAndName = flt.getValues().get(0)[0].split(",");
                    Tag tag = tagService.readBySourceAndName(TagSource.valueOf(sourceAndName[0]), sourceAndName[1]);
                    if (tag != null) {
                        endpointServer.getTags().add(tag);
                    } else {
                        // A missing tag is only logged; the remaining filters are still processed.
                        logger.error("Tag unexpectedly not found: {}", sourceAndName);
                    }
                });
    }

    @Override
    @PermitAll
    @Transactional
    public void syncRemovalToEndpointServers(Set<Long> endpointServerIds) {
        EndpointServerRefreshDetailsEvent event = new EndpointServerRefreshDetailsEvent();
        if (CollectionUtils.isEmpty(endpointServerIds)) {
            endpointServerIds = endpointService.findWsusOrphanEndpointServerIds();
        }
        if (CollectionUtils.isEmpty(endpointServerIds)) {
            return;
        }
        // Starts with every requested id and drops the healthy ones. An id that readByIdIn does
        // not return stays in the set and is still passed to deleteByIds.
        HashSet<Long> toDelete = new HashSet<>(endpointServerIds);
        for (EndpointServer endpointServer : endpointService.readByIdIn(endpointServerIds)) {
            // Endpoints that are OK, powered and connected survive even when their computer was
            // removed.
            if (endpointServer.isOkPoweredAndConnected()) {
                // keep connected and powered on endpoints alive
                toDelete.remove(endpointServer.getId());
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting EndpointServer {} ", endpointServer.getName());
            }
        }
        // When every endpoint is kept, no delete is issued and no event is published.
        if (CollectionUtils.isEmpty(toDelete)) {
            return;
        }
        endpointService.deleteByIds(toDelete);
        event.getDeleted().addAll(toDelete);
        eventPublisher.sendRefreshEvent(event);
    }

    @Override
    @Transactional
    @PermitAll
    public Set<Long> removePgComputersByListAndReturnCorrespondentEndpointServerIds(Set<String> pgComputerUids) {
        List<PgComputerBaseDto> toDelete;
        List<PgComputer> updated;

        if (pgComputerUids.isEmpty()) {
            toDelete = pgComputerService.readOrphanOrByNullOrDiscoverySource(discoverySource);
            // Computers of this source whose endpoint belongs to another source are kept rather
            // than deleted; each is moved to its endpoint's discovery source.
            updated = pgComputerService.readByDsAndEpNotThatDiscoverySource(discoverySource);
        } else {
            toDelete = pgComputerService.readIdsOrphanOrByNullOrDiscoverySourceAndUidNotIn(discoverySource, pgComputerUids);
            updated = pgComputerService.readByDsAndEpNotThatDiscoverySourceAndUidNotIn(discoverySource, pgComputerUids);
        }
        updated.forEach(c -> {
            EndpointServer endpointServer = c.getEndpointServer();
            c.setDiscoverySource(endpointServer.getDiscoverySource());
        });
        // Deletion goes by id from the lightweight DTOs; the reassigned computers are saved
        // afterwards.
        pgComputerService.deleteAllByIds(toDelete.stream().map(BaseDto::getId).collect(Collectors.toList()));
        pgComputerService.saveAll(updated);
        // Returns the endpoint ids of the deleted computers, the input
        // syncRemovalToEndpointServers expects.
        return toDelete.stream().map(PgComputerBaseDto::getEndpointServerId).collect(Collectors.toSet());
    }

    /**
     * Returns true when any field changed, and the caller saves only then. Sync and identity
     * fields are always copied. Name, OS, IP and endpoint name are copied only when the persisted
     * computer has no endpoint or its endpoint's discovery source may be overridden.
     */
    private boolean updatePgComputer(PgComputer persisted, PgComputer pgComputer) {
        boolean needUpdate = false;
        EndpointServer persistedEp = persisted.getEndpointServer();
        DiscoverySource persistedComputerDs = persisted.getDiscoverySource();
        // Decided from the endpoint's own discovery source, not the computer's, and before the
        // computer's source is replaced below; a null endpoint gives false, so all fields are
        // copied.
        boolean persistedEPDsCannotBeOverridden = persistedEp != null && !persistedDsCanBeOverridden(persistedEp, pgComputer.getDiscoverySource(), persistedEp.getDiscoverySource());

        if (!Objects.equals(persisted.getUid(), pgComputer.getUid())) {
            persisted.setUid(pgComputer.getUid());
            needUpdate = true;
        }
        // Compared with isSameDiscoverySource rather than equals.
        if (!discoverySourcePrioUtil.isSameDiscoverySource(persistedComputerDs, pgComputer.getDiscoverySource())) {
            persisted.setDiscoverySource(pgComputer.getDiscoverySource());
            needUpdate = true;
        }
        // A soft-deleted computer reported again by WSUS is revived and marked MANAGED below.
        if (persisted.getDeleted()) {
            persisted.setDeleted(false);
            needUpdate = true;
        }
        if (persisted.getComputerManagement() != ComputerManagement.MANAGED) {
            persisted.setComputerManagement(ComputerManagement.MANAGED);
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getLastSyncTime(), pgComputer.getLastSyncTime())) {
            persisted.setLastSyncTime(pgComputer.getLastSyncTime());
            if (persistedEp != null) {
                // The readiness event is published immediately, before the caller saves the
                // computer, and only when an endpoint exists.
                applicationEventPublisher.publishEvent(new ReadinessPropertyChangeEvent(this).setObject(persistedEp));
            }
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getLastSyncResult(), pgComputer.getLastSyncResult())) {
            persisted.setLastSyncResult(pgComputer.getLastSyncResult());
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getLastReportedStatusTime(), pgComputer.getLastReportedStatusTime())) {
            persisted.setLastReportedStatusTime(pgComputer.getLastReportedStatusTime());
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getLastReportedInventoryTime(), pgComputer.getLastReportedInventoryTime())) {
            persisted.setLastReportedInventoryTime(pgComputer.getLastReportedInventoryTime());
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getWsusTargeting(), pgComputer.getWsusTargeting())) {
            persisted.setWsusTargeting(pgComputer.getWsusTargeting());
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getWsusUid(), pgComputer.getWsusUid())) {
            persisted.setWsusUid(pgComputer.getWsusUid());
            needUpdate = true;
        }
        // A connected endpoint, or one owned by a source that may not be overridden, keeps its
        // descriptive data; only the fields above are refreshed.
        if (persistedEPDsCannotBeOverridden) {
            return needUpdate;
        }
        String fullDomainName = pgComputer.getFullDomainName();
        if (!Objects.equals(persisted.getFullDomainName(), fullDomainName)) {
            persisted.setFullDomainName(fullDomainName);
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getOsFullName(), pgComputer.getOsFullName())) {
            persisted.setOsFullName(pgComputer.getOsFullName());
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getOsFamily(), pgComputer.getOsFamily())) {
            persisted.setOsFamily(pgComputer.getOsFamily());
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getOsName(), pgComputer.getOsName())) {
            persisted.setOsName(pgComputer.getOsName());
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getOsArchitecture(), pgComputer.getOsArchitecture())) {
            persisted.setOsArchitecture(pgComputer.getOsArchitecture());
            needUpdate = true;
        }
        if (!Objects.equals(persisted.getIpAddress(), pgComputer.getIpAddress())) {
            persisted.setIpAddress(pgComputer.getIpAddress());
            needUpdate = true;
        }
        EndpointServer endpointServer = pgComputer.getEndpointServer();
        // The suggested endpoint name is based on the reported computer's own endpoint name, or on
        // null when it has none.
        String name = pgComputer.suggestEPName(endpointServer == null ? null : endpointServer.getName());
        if (!Objects.equals(persisted.getEndpointName(), name)) {
            persisted.setEndpointName(name);
            needUpdate = true;
        }
        return needUpdate;
    }

    /**
     * For an existing endpoint, reread by id and updated in place, its id is recorded as changed
     * when anything differs. Otherwise an endpoint is created and bound, group tags are restored,
     * other computers bound to it are deleted, and the computer is saved again; its id is recorded
     * as added.
     */
    private void createOrUpdateEndpointServer(RefreshEventDetails refreshEventDetails, PgComputer pgComputer) {
        EndpointServer endpointServer = pgComputer.getEndpointServer() == null ? null : endpointService.readNotSecured(pgComputer
                .getEndpointServer().getId());
        if (endpointServer != null) {
            boolean needUpdate = updateEndpointServer(endpointServer, pgComputer);
            if (needUpdate) {
                endpointService.update(endpointServer);
                refreshEventDetails.getChanged().add(endpointServer.getId());
            }
        } else {
            endpointServer = endpointService.create(endpointServerFromComputer(pgComputer));
            pgComputerService.setEndpointServer(pgComputer, endpointServer);
            boolean forceComplianceCalculation = false;
            // Revives a soft-deleted computer and forces a compliance recalculation on the save
            // below.
            if (Boolean.TRUE.equals(pgComputer.getDeleted())) {
                pgComputer.setDeleted(false);
                forceComplianceCalculation = true;
            }

            restoreGroupTags(endpointServer, pgComputer.getGroups());

            // Leaves only this computer bound to the new endpoint, deleting any other computer
            // that reads back with it.
            for (PgComputer computerWithEndpoint : pgComputerService.readByEndpointServer(endpointServer)) {
                if (!pgComputer.getId().equals(computerWithEndpoint.getId())) {
                    pgComputerService.delete(computerWithEndpoint);
                }
            }
            pgComputer.setComputerManagement(ComputerManagement.MANAGED);
            pgComputerService.update(pgComputer, forceComplianceCalculation);
            refreshEventDetails.getAdded().add(endpointServer.getId());
        }
    }

    /**
     * A connected endpoint is never overridden. Otherwise the result is true when the new source
     * is the same as the persisted one or the persisted one is of type AD. With a null persisted
     * source the result rests on isSameDiscoverySource alone.
     */
    private boolean persistedDsCanBeOverridden(EndpointServer persistedEp, final DiscoverySource newDS, final DiscoverySource persistedDS) {
        if (connected(persistedEp)) {
            return false;
        }
        DiscoverySourceType persistedDSType = persistedDS == null ? null : persistedDS.getType();
        return discoverySourcePrioUtil.isSameDiscoverySource(newDS, persistedDS)
                || Objects.equals(DiscoverySourceType.AD, persistedDSType);
    }

    private boolean updateEndpointServer(EndpointServer persistedEp, PgComputer pgComputer) {
        boolean needUpdate = false;

        DiscoverySource persistedDiscoverySource = persistedEp.getDiscoverySource();
        // When overriding is refused, the only change made is to attach a source to an endpoint
        // that has none; every other field keeps its value.
        if (!persistedDsCanBeOverridden(persistedEp, pgComputer.getDiscoverySource(), persistedDiscoverySource)) {
            if (persistedDiscoverySource == null) {
                logger.info("Endpoint Server {} is not assigned to any DS, will be assigned to WSUS DS {}", persistedEp, pgComputer.getDiscoverySource());
                persistedEp.setDiscoverySource(pgComputer.getDiscoverySource());
                needUpdate = true;
            } else {
                logger.info("Endpoint Server {} is assigned to another DS, but WSUS or LDAP", persistedEp);
            }
            return needUpdate;
        }
        // resolvePrecedence returns the winning source and the machine type that goes with it. The
        // endpoint switches to this computer's source, taking that type, only when the persisted
        // source is not the winner.
        Pair<DiscoverySource, MachineType> highPrioDs = discoverySourcePrioUtil.resolvePrecedence(pgComputer.getDiscoverySource(), persistedDiscoverySource);
        // switch to the new discovery source when the persisted one does not take precedence
        if (!discoverySourcePrioUtil.isSameDiscoverySource(persistedDiscoverySource, highPrioDs.getFirst())) {
            persistedEp.setDiscoverySource(pgComputer.getDiscoverySource());
            persistedEp.setType(highPrioDs.getSec());
            needUpdate = true;
        }

        // Name, DNS name and host name all take the full domain name. Host name is rewritten only
        // together with a change of DNS name.
        if (!Objects.equals(persistedEp.getName(), pgComputer.getFullDomainName())) {
            persistedEp.setName(pgComputer.getFullDomainName());
            needUpdate = true;
        }
        if (!Objects.equals(persistedEp.getDnsName(), pgComputer.getFullDomainName())) {
            persistedEp.setDnsName(pgComputer.getFullDomainName());
            persistedEp.setHostName(pgComputer.getFullDomainName());
            needUpdate = true;
        }
        if (!Objects.equals(persistedEp.getGuestOSFullName(), pgComputer.getOsFullName())) {
            persistedEp.setGuestOSFullName(pgComputer.getOsFullName());
            needUpdate = true;
        }
        if (!Objects.equals(persistedEp.getOsFamily(), pgComputer.getOsFamily())) {
            persistedEp.setOsFamily(pgComputer.getOsFamily());
            needUpdate = true;
        }
        if (!Objects.equals(persistedEp.getOsName(), pgComputer.getOsName())) {
            persistedEp.setOsName(pgComputer.getOsName());
            needUpdate = true;
        }
        if (!Objects.equals(persistedEp.getOsArchitecture(), pgComputer.getOsArchitecture())) {
            persistedEp.setOsArchitecture(pgComputer.getOsArchitecture());
            needUpdate = true;
        }
        // Only the first IP is compared; an empty list or a different first address replaces the
        // IPs with the reported address.
        if (persistedEp.getIps().isEmpty() || !Objects.equals(persistedEp.getIps().get(0), pgComputer.getIpAddress())) {
            persistedEp.setIp(pgComputer.getIpAddress());
            needUpdate = true;
        }
        return needUpdate;
    }

    /**
     * New endpoints take this service's discovery source, not the computer's. They start as
     * STANDALONE with power ON and status UNKNOWN, so connected() is false for them until a later
     * status change.
     */
    private EndpointServer endpointServerFromComputer(PgComputer pgComputer) {
        EndpointServer endpointServer = new EndpointServer();
        endpointServer.setDiscoverySource(discoverySource);
        endpointServer.setName(pgComputer.getFullDomainName());
        endpointServer.setHostName(pgComputer.getFullDomainName());
        endpointServer.setDnsName(pgComputer.getFullDomainName());
        endpointServer.setOsFamily(pgComputer.getOsFamily());
        endpointServer.setGuestOSFullName(pgComputer.getOsFullName());
        endpointServer.setOsName(pgComputer.getOsName());
        endpointServer.setOsArchitecture(pgComputer.getOsArchitecture());
        endpointServer.setIp(pgComputer.getIpAddress());
        endpointServer.setType(MachineType.STANDALONE);
        endpointServer.setPowerState(EndpointServerPowerState.ON);
        endpointServer.setStatus(EndpointServerStatus.UNKNOWN);
        return endpointServer;
    }

    /**
     * All three must hold: status OK, link INSTALLED and link state CONNECTED.
     */
    private boolean connected(EndpointServer endpointServer) {
        return EndpointServerStatus.OK == endpointServer.getStatus() &&
                VLinkStatus.INSTALLED == endpointServer.getVlinkStatus() &&
                VLinkState.CONNECTED == endpointServer.getVlinkState();
    }

    /**
     * Every computer must have an endpoint server; one without an endpoint throws
     * NullPointerException.
     */
    private Set<Long> getEndpointIds(List<PgComputer> pgComputers) {
        return pgComputers.stream()
                .map(pgComputer -> pgComputer.getEndpointServer().getId())
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Duplicate uids collapse into one entry.
     */
    private Set<String> getUids(List<PgComputer> pgComputers) {
        return pgComputers.stream()
                .map(PgComputer::getUid)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Collects groups the computer holds locally but WSUS did not report for it, skipping groups
     * for which notApplicableGroup is true. These are queued to be added on WSUS: immediately when
     * READY, delayed otherwise.
     */
    private void setWsusGroupOperations(PgComputer persisted, Set<ComputerGroup> wsusGroups,
                                        ComputerGroupOperationsDto immediateOperations,
                                        ComputerGroupOperationsDto delayedOperations) {

        Collection<ComputerGroup> toAddOnWsus = CollectionUtils.subtract(persisted.getGroups(), wsusGroups);
        for (ComputerGroup g : toAddOnWsus) {
            if (notApplicableGroup(g)) {
                continue;
            }

            if (g.getStatus() == GroupStatus.READY) {
                immediateOperations.appendToAdd(g, persisted);
            } else {
                delayedOperations.appendToAdd(g, persisted);
            }
        }
    }

    /**
     * True for groups from sources other than WSUS and for the WSUS group named "Unassigned
     * Computers".
     */
    private boolean notApplicableGroup(ComputerGroup g) {
        return g.getSource() != ComputerGroupSource.WSUS || "Unassigned Computers".equals(g.getName());
    }

}
