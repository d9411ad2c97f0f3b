/*
 * Contract for ComputerGroup lookup and upkeep. It reads groups by id, uid, source, name or
 * status; creates, updates and deletes them; resolves saved filters; maps groups to endpoint ids;
 * and scopes groups to the current user. Two counter methods total EndpointUpdateStatus counts per
 * group or per SavedFilter, and they take a function from a Long to a PatchLimitationMapper so the
 * caller supplies how limits are looked up.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.pg.patchlimit.services.PatchLimitationMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public interface ComputerGroupsService {

	public List<ComputerGroup> readAll();
	public List<ComputerGroup> readOrphans();
	public ComputerGroup read(Long id);
	/**
	 * readAndUpdate and readByUidAndUpdate take a Consumer that receives the loaded group to
	 * change it, so loading and editing are done through one call instead of two separate ones by
	 * the caller.
	 */
	public ComputerGroup readAndUpdate(Long id, Consumer<ComputerGroup> updateCb);
	public Set<ComputerGroup> readBySource(ComputerGroupSource source);
  SavedFilter readSavedFilter(final Long savedFilterId, final boolean applyDefaultsIfMissing);
	public List<ComputerGroup> read(Collection<Long> ids);
	public List<ComputerGroup> findByExactNameIgnoreCase(String name, Consumer<List<ComputerGroup>> readAllCbResultTransformer);
	public ComputerGroup readByUidAndUpdate(String computerGroupUid, Consumer<ComputerGroup> updateCb);
	/**
	 * The new status comes first and the status to match second; swapping the arguments would move
	 * groups the opposite way.
	 */
	public int updateGroupStatusByStatus(GroupStatus newStatus, GroupStatus whereStatus);
	List<ComputerGroup> findByNameSubstringIgnoreCase(String nameSubstring);


	Map<ComputerGroup, Map<EndpointUpdateStatus, Integer>> calculateGroupCountersForUpdates(Collection<UpdatePatch> updatePatches,
			Function<Long, PatchLimitationMapper> limitMapperProducer, Collection<ComputerGroup> computerGroups);
	Map<SavedFilter, Map<EndpointUpdateStatus, Integer>> calculateSmartGroupCountersForUpdatesByPlan(final Long remediationPlanId,
			final Function<Long, PatchLimitationMapper> mapperProvider, final Collection<ComputerGroup> groups);

	ComputerGroup create(final ComputerGroup computerGroup) throws PermissionException;

	public void deleteGroup(Long id);

	public Long countActiveRemediationPlansByComputerGroupId(Collection<Long> computerGroupIds);

	ComputerGroup getOrCreateByNameAndSource(final String name, final ComputerGroupSource source) throws PermissionException;

	Set<Long> validateIdsExist(final Collection<Long> computerGroupIds);

	Set<ComputerGroup> readGroupsByUserScope();

	List<ComputerGroup> getComputerGroups(RemediationPlan remediationPlan);

	Set<Long> readGroupsIdsByUserScope();

	ComputerGroup updatePersistedGroupFrom(ComputerGroup fromPersisted);

	Set<Long> getEndpointIdsByGroupIds(Collection<Long> groupIds);

	public Set<Long> getEmptyGroupsFiltersByFiltersIds(Collection<Long> groupIds);

	public int countByStatusAnyOf(List<GroupStatus> statuses);

  Collection<ComputerGroup> readDisconnectedGroups();

  Set<ComputerGroup> readByStatus(final GroupStatus status);
}
