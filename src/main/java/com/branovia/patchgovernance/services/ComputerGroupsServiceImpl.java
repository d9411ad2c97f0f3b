/*
 * Serves computer groups through Spring Data repositories and a JPA EntityManager. It reads groups
 * by id, uid, name, source, status or user scope, creates and deletes them while keeping the link
 * to their smart group (SavedFilter) in step, and tallies endpoint update statuses per group or
 * per smart group. The tallies run raw query rows through toDataDtos, bucket each row through
 * counterOf into an EnumMap from emptyCounters, and hand each row to a PatchLimitationMapper that
 * is cached per key. Each public method is declared @Transactional, and read-only where it only
 * reads.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.core.filters.repositories.SavedFilterRepository;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusDataDto;
import com.branovia.patchgovernance.repositories.ComputerGroupRepository;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;
import com.branovia.patchgovernance.repositories.PgComputerRepository;
import com.branovia.pg.patchlimit.services.PatchLimitationMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Computer groups: reading and changing them, and counting update statuses of their computers.
 */
@Service
public class ComputerGroupsServiceImpl implements ComputerGroupsService {

    /**
     * Plans in these states are not (or no longer) active.
     */
    static final List<RemediationPlanStatus> INACTIVE_PLAN_STATUSES = Arrays.asList(
            RemediationPlanStatus.PENDING_CONFIGURATION, RemediationPlanStatus.NEW, RemediationPlanStatus.COMPLETED,
            RemediationPlanStatus.CANCELLED, RemediationPlanStatus.AUTO_CANCELLED, RemediationPlanStatus.REJECTED);

    /**
     * Name of the global saved filter that readSavedFilter falls back to when defaults are asked
     * for and the id finds no filter.
     */
    static final String DEFAULT_SMART_GROUP_NAME = "Default for Patching";

    @Autowired
    private ComputerGroupRepository groupRepository;

    @Autowired
    private PgComputerRepository computerRepository;

    @Autowired
    private ComputerUpdateStatusRepository updateStatusRepository;

    @Autowired
    private SavedFilterRepository savedFilterRepository;

    /**
     * Injected as a lazy proxy, so the real bean is resolved only on first use in
     * readGroupsByUserScope.
     */
    @Autowired
    @Lazy
    private ScopeByServersUtil scopeByServersUtil;

    /**
     * Used only by deleteGroup, for a JPQL bulk delete and a count.
     */
    @PersistenceContext
    private EntityManager em;

    @Override
    @Transactional(readOnly = true)
    public List<ComputerGroup> readAll() {
        return groupRepository.findAll();
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerGroup> readOrphans() {
        return groupRepository.findBySavedFilterIsNull();
    }

    @Override
    @Transactional(readOnly = true)
    public ComputerGroup read(Long id) {
        // A null id returns null without a lookup, because Spring Data's findById rejects a null
        // id.
        return id == null ? null : groupRepository.findById(id).orElse(null);
    }

    @Override
    @Transactional
    public ComputerGroup readAndUpdate(Long id, Consumer<ComputerGroup> updateCb) {
        // Within this transaction the entity is managed, so changes the callback makes are written
        // at commit without a save. The callback also receives null for an unknown id.
        ComputerGroup group = read(id);
        if (updateCb != null) {
            updateCb.accept(group);
        }
        return group;
    }

    @Override
    @Transactional(readOnly = true)
    public Set<ComputerGroup> readBySource(ComputerGroupSource source) {
        return groupRepository.findBySource(source);
    }

    /**
     * A missing filter is replaced, when asked, by the global default smart group.
     */
    @Override
    @Transactional(readOnly = true)
    public SavedFilter readSavedFilter(final Long savedFilterId, final boolean applyDefaultsIfMissing) {
        // A null id counts as missing. If several global filters share the default name, the first
        // one returned is used, and null comes back when there is none.
        SavedFilter savedFilter = savedFilterId == null ? null : savedFilterRepository.findById(savedFilterId).orElse(null);
        if (savedFilter == null && applyDefaultsIfMissing) {
            savedFilter = savedFilterRepository.findByTypeAndNameIn(SavedFilterType.GLOBAL,
                    Collections.singletonList(DEFAULT_SMART_GROUP_NAME)).stream().findFirst().orElse(null);
        }
        return savedFilter;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerGroup> read(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            // Returns a new mutable empty list without querying the repository.
            return new java.util.ArrayList<>();
        }
        return groupRepository.findAllById(ids);
    }

    @Override
    @Transactional
    public List<ComputerGroup> findByExactNameIgnoreCase(String name, Consumer<List<ComputerGroup>> readAllCbResultTransformer) {
        // A null name yields an empty list, and the transformer is still called with it.
        List<ComputerGroup> groups = name == null ? new java.util.ArrayList<>() : groupRepository.findByNameIgnoreCase(name);
        if (readAllCbResultTransformer != null) {
            readAllCbResultTransformer.accept(groups);
        }
        return groups;
    }

    /**
     * Several groups may share a uid (a WSUS group and an internal one); the WSUS one is preferred.
     */
    @Override
    @Transactional
    public ComputerGroup readByUidAndUpdate(String computerGroupUid, Consumer<ComputerGroup> updateCb) {
        // The comparator puts WSUS groups first. For a WSUS and b internal, Boolean.compare(false,
        // true) = -1, so a sorts ahead. The sort is stable, so ties keep repository order. A null
        // uid gives null, and the callback still receives it.
        ComputerGroup group = computerGroupUid == null ? null : groupRepository.findByUid(computerGroupUid).stream()
                .sorted((a, b) -> Boolean.compare(b.getSource() == ComputerGroupSource.WSUS, a.getSource() == ComputerGroupSource.WSUS))
                .findFirst().orElse(null);
        if (updateCb != null) {
            updateCb.accept(group);
        }
        return group;
    }

    @Override
    @Transactional
    public int updateGroupStatusByStatus(GroupStatus newStatus, GroupStatus whereStatus) {
        // Filters all groups in memory. A null whereStatus matches groups whose status is null.
        // Groups that already hold newStatus are still counted in the returned size.
        List<ComputerGroup> groups = groupRepository.findAll().stream()
                .filter(g -> g.getStatus() == whereStatus).collect(Collectors.toList());
        groups.forEach(g -> g.setStatus(newStatus));
        groupRepository.saveAll(groups);
        return groups.size();
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerGroup> findByNameSubstringIgnoreCase(String nameSubstring) {
        // A null substring is passed as an empty one.
        return groupRepository.findByNameContainingIgnoreCase(nameSubstring == null ? "" : nameSubstring);
    }

    /**
     * Counts, per group, the statuses of the given updates on the group's computers: installed
     * (also when superseded), missing, and failed (missing with a failure reason). Ignored updates
     * are not counted. Every status is handed to the limitation mapper of the group, when the
     * producer gives one.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> calculateGroupCountersForUpdates(Collection<UpdatePatch> updatePatches,
            Function<Long, PatchLimitationMapper> limitMapperProducer, Collection<ComputerGroup> computerGroups) {
        // A null collection means all groups.
        Collection<ComputerGroup> groups = computerGroups == null ? readAll() : computerGroups;
        Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> result = new HashMap<>();
        // Returns an empty map, never null, when there are no groups or no updates.
        if (groups.isEmpty() || updatePatches == null || updatePatches.isEmpty()) {
            return result;
        }
        // Duplicate group ids keep the first group.
        Map<Long, ComputerGroup> groupsById = groups.stream().collect(Collectors.toMap(ComputerGroup::getId, g -> g, (a, b) -> a));
        Map<Long, PatchLimitationMapper> mappers = new HashMap<>();
        for (ComputerUpdateStatusDataDto data : toDataDtos(updateStatusRepository.findStatusDataByUpdatesAndGroups(updatePatches, groups))) {
            ComputerGroup group = groupsById.get(data.getGroupId());
            // A group's counters are created on its first row, with all four keys at 0. Groups
            // without any status row are absent from the result.
            count(result.computeIfAbsent(group, g -> emptyCounters()), data);
            // Mappers are keyed by group id, so each group gets its own mapper.
            testForRules(mappers, limitMapperProducer, data.getGroupId(), data);
        }
        return result;
    }

    /**
     * As calculateGroupCountersForUpdates, for the updates of one plan, summed per smart group of
     * the groups (all groups when none are given). One mapper is asked for per smart group id.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<SavedFilter, Map<EndpointUpdateStatus, Integer>> calculateSmartGroupCountersForUpdatesByPlan(final Long remediationPlanId,
            final Function<Long, PatchLimitationMapper> mapperProvider, final Collection<ComputerGroup> groups) {
        Collection<ComputerGroup> scope = groups == null ? readAll() : groups;
        Map<SavedFilter, Map<EndpointUpdateStatus, Integer>> result = new HashMap<>();
        // Groups without a smart group are dropped before the query, because their rows could not
        // be assigned to one.
        List<ComputerGroup> withFilter = scope.stream().filter(g -> g.getSavedFilter() != null).collect(Collectors.toList());
        if (withFilter.isEmpty() || remediationPlanId == null) {
            return result;
        }
        // Several groups can map to the same filter. Their rows then add into one counter map,
        // keyed by SavedFilter equality.
        Map<Long, SavedFilter> filterByGroupId = withFilter.stream()
                .collect(Collectors.toMap(ComputerGroup::getId, ComputerGroup::getSavedFilter, (a, b) -> a));
        Map<Long, PatchLimitationMapper> mappers = new HashMap<>();
        for (ComputerUpdateStatusDataDto data : toDataDtos(updateStatusRepository.findStatusDataByPlanAndGroups(remediationPlanId, withFilter))) {
            SavedFilter savedFilter = filterByGroupId.get(data.getGroupId());
            count(result.computeIfAbsent(savedFilter, g -> emptyCounters()), data);
            // Keyed by the smart group id, so every group under one smart group feeds the same
            // mapper.
            testForRules(mappers, mapperProvider, savedFilter.getId(), data);
        }
        return result;
    }

    /**
     * Caches one mapper per key through computeIfAbsent. If the producer returns null, HashMap
     * records no mapping, so the producer is asked again on that key's next row.
     */
    private void testForRules(Map<Long, PatchLimitationMapper> mappers, Function<Long, PatchLimitationMapper> producer, Long key,
            ComputerUpdateStatusDataDto data) {
        if (producer == null) {
            return;
        }
        PatchLimitationMapper mapper = mappers.computeIfAbsent(key, producer);
        if (mapper != null) {
            mapper.testStatusForRule(data);
        }
    }

    /**
     * Expects each row to hold three Longs, then a status, then a fifth column whose mere presence
     * (non-null) marks a failure. Any other column types fail with ClassCastException.
     */
    static List<ComputerUpdateStatusDataDto> toDataDtos(List<Object[]> rows) {
        return rows.stream().map(r -> new ComputerUpdateStatusDataDto((Long) r[0], (Long) r[1], (Long) r[2],
                (EndpointUpdateStatus) r[3], r[4] != null)).collect(Collectors.toList());
    }

    /**
     * All four counters start at 0, so callers find every key even when its count is zero. The
     * EnumMap iterates in enum declaration order.
     */
    static Map<EndpointUpdateStatus, Integer> emptyCounters() {
        Map<EndpointUpdateStatus, Integer> counters = new EnumMap<>(EndpointUpdateStatus.class);
        counters.put(EndpointUpdateStatus.INSTALLED, 0);
        counters.put(EndpointUpdateStatus.MISSING, 0);
        counters.put(EndpointUpdateStatus.FAILED, 0);
        counters.put(EndpointUpdateStatus.IN_PROGRESS, 0);
        return counters;
    }

    /**
     * Statuses that counterOf maps to null are skipped. Otherwise merge adds 1 to the bucket.
     */
    static void count(Map<EndpointUpdateStatus, Integer> counters, ComputerUpdateStatusDataDto data) {
        EndpointUpdateStatus counted = counterOf(data.getStatus(), data.hasFailure());
        if (counted != null) {
            counters.merge(counted, 1, Integer::sum);
        }
    }

    /**
     * For example, MISSING with a failure gives FAILED, VP_MISSING without one gives MISSING, and
     * SUPERSEDING_INSTALLED gives INSTALLED. FAILED and IN_PROGRESS keep their own bucket whatever
     * hasFailure says. A null status and any status not listed give null and are not counted.
     */
    static EndpointUpdateStatus counterOf(EndpointUpdateStatus status, boolean hasFailure) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case INSTALLED:
            case SUPERSEDING_INSTALLED:
                return EndpointUpdateStatus.INSTALLED;
            case MISSING:
            case VP_MISSING:
                return hasFailure ? EndpointUpdateStatus.FAILED : EndpointUpdateStatus.MISSING;
            case FAILED:
            case IN_PROGRESS:
                return status;
            default:
                return null;
        }
    }

    @Override
    @Transactional
    public ComputerGroup create(final ComputerGroup computerGroup) throws PermissionException {
        ComputerGroup saved = groupRepository.save(computerGroup);
        // Adds the saved group to its filter's collection unless that collection already contains
        // it, so both sides of the link agree in memory.
        if (saved.getSavedFilter() != null && !saved.getSavedFilter().getComputerGroups().contains(saved)) {
            saved.getSavedFilter().addComputerGroup(saved);
        }
        return saved;
    }

    /**
     * Removes the group's memberships and its link to the smart group. A group still used by a
     * plan's cycle step is only marked deleted.
     */
    @Override
    @Transactional
    public void deleteGroup(Long id) {
        ComputerGroup group = read(id);
        // Unknown ids are ignored.
        if (group == null) {
            return;
        }
        // Memberships are removed first, and whether the group is then deleted or only marked. The
        // bulk delete bypasses the persistence context.
        em.createQuery("delete from ComputerToGroupStatus cg where cg.group = :group").setParameter("group", group).executeUpdate();
        Long stepCount = em.createQuery("select count(st) from CycleStep st where st.group = :group", Long.class)
                .setParameter("group", group).getSingleResult();
        // Any cycle step still referencing the group keeps it. Only its status changes, and that
        // change is written at commit.
        if (stepCount > 0) {
            group.setStatus(GroupStatus.DELETED);
            return;
        }
        SavedFilter savedFilter = group.getSavedFilter();
        // Unlinks both sides before the delete, so the filter's collection no longer holds the
        // removed group.
        if (savedFilter != null) {
            savedFilter.removeComputerGroup(group);
            group.setSavedFilter(null);
        }
        groupRepository.delete(group);
    }

    @Override
    @Transactional(readOnly = true)
    public Long countActiveRemediationPlansByComputerGroupId(Collection<Long> computerGroupIds) {
        // Returns 0 without querying when the ids are null or empty.
        if (computerGroupIds == null || computerGroupIds.isEmpty()) {
            return 0L;
        }
        // Counts plans whose status is not in INACTIVE_PLAN_STATUSES.
        return groupRepository.countRemediationPlansByGroupIdsAndStatusNotIn(computerGroupIds, INACTIVE_PLAN_STATUSES);
    }

    @Override
    @Transactional
    public ComputerGroup getOrCreateByNameAndSource(final String name, final ComputerGroupSource source) throws PermissionException {
        // Matches the name case-insensitively within the source and takes the first match.
        ComputerGroup group = groupRepository.findByNameIgnoreCaseAndSource(name, source).stream().findFirst().orElse(null);
        if (group != null) {
            return group;
        }
        // A new group starts READY, with its name as its description. Its uid is the name only for
        // INTERNAL groups and null for every other source.
        ComputerGroup created = new ComputerGroup()
                .setName(name)
                .setDescription(name)
                .setSource(source)
                .setStatus(GroupStatus.READY)
                .setUid(source == ComputerGroupSource.INTERNAL ? name : null);
        return create(created);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Long> validateIdsExist(final Collection<Long> computerGroupIds) {
        if (computerGroupIds == null || computerGroupIds.isEmpty()) {
            return new HashSet<>();
        }
        // Returns the subset of the given ids that exist. Unknown ids are left out and duplicates
        // collapse.
        return new HashSet<>(groupRepository.findExistingIds(computerGroupIds));
    }

    /**
     * Managers of smart groups see the groups of global smart groups; other users the groups of
     * smart groups they created or that are global and in their scope.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<ComputerGroup> readGroupsByUserScope() {
        UserEndpointsScope scope = scopeByServersUtil.getAllUserEndpointsScope(null, false);
        // A forbidden scope yields an empty set.
        if (scope.isForbidden()) {
            return new HashSet<>();
        }
        return readAll().stream().filter(g -> {
            SavedFilter sf = g.getSavedFilter();
            // Groups without a smart group are never returned.
            if (sf == null) {
                return false;
            }
            // Managers see only global smart groups, even where they created a non-global one.
            if (scope.managesSmartGroups()) {
                return sf.getType() == SavedFilterType.GLOBAL;
            }
            // Because && binds tighter than ||, a group passes when its creator is the user, or
            // when it is global and its id is in the scope's saved filters.
            return (sf.getCreator() != null && Objects.equals(sf.getCreator().getId(), scope.getUserId()))
                    || sf.getType() == SavedFilterType.GLOBAL && scope.getSavedFilters().contains(sf.getId());
        }).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComputerGroup> getComputerGroups(RemediationPlan remediationPlan) {
        // An unsaved or null plan yields an empty list.
        if (remediationPlan == null || remediationPlan.getId() == null) {
            return new java.util.ArrayList<>();
        }
        return groupRepository.findByRemediationPlanId(remediationPlan.getId());
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Long> readGroupsIdsByUserScope() {
        return readGroupsByUserScope().stream().map(ComputerGroup::getId).collect(Collectors.toSet());
    }

    /**
     * Copies name, description, status and parent of the given group onto the persisted group
     * with its id (or, without an id, its uid).
     */
    @Override
    @Transactional
    public ComputerGroup updatePersistedGroupFrom(ComputerGroup fromPersisted) {
        // The id wins over the uid. A uid lookup prefers the WSUS group, as readByUidAndUpdate
        // does.
        ComputerGroup persisted = fromPersisted.getId() != null ? read(fromPersisted.getId())
                : readByUidAndUpdate(fromPersisted.getUid(), null);
        // Nothing is saved when no group is found.
        if (persisted == null) {
            return null;
        }
        // Name, description and parent uid are overwritten even with null values.
        persisted.setName(fromPersisted.getName())
                .setDescription(fromPersisted.getDescription())
                .setParentUid(fromPersisted.getParentUid());
        // A null status leaves the stored status unchanged.
        if (fromPersisted.getStatus() != null) {
            persisted.setStatus(fromPersisted.getStatus());
        }
        return groupRepository.save(persisted);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Long> getEndpointIdsByGroupIds(Collection<Long> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            return new HashSet<>();
        }
        // Null endpoint ids from the query are dropped.
        return computerRepository.findEndpointIdsByGroupIds(groupIds).stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Of the given smart group ids, those whose computer groups hold no computer.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<Long> getEmptyGroupsFiltersByFiltersIds(Collection<Long> groupIds) {
        // The ids are smart group ids, despite the parameter name.
        if (groupIds == null || groupIds.isEmpty()) {
            return new HashSet<>();
        }
        return new HashSet<>(groupRepository.findEmptyGroupsFilterIds(groupIds));
    }

    @Override
    @Transactional(readOnly = true)
    public int countByStatusAnyOf(List<GroupStatus> statuses) {
        // Null or empty statuses give 0 without a query, and the long count is narrowed to int.
        if (statuses == null || statuses.isEmpty()) {
            return 0;
        }
        return (int) groupRepository.countByStatusIn(statuses);
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<ComputerGroup> readDisconnectedGroups() {
        return groupRepository.findDisconnected();
    }

    @Override
    @Transactional(readOnly = true)
    public Set<ComputerGroup> readByStatus(final GroupStatus status) {
        return groupRepository.findByStatus(status);
    }
}
