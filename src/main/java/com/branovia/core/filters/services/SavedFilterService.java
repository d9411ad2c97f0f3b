package com.branovia.core.filters.services;

import com.branovia.core.filters.repositories.dto.SmartGroupUsedByProjection;
import com.branovia.core.filters.services.dto.SavedFilterForSmartGroupDto;
import com.branovia.core.filters.services.dto.SavedFilterServiceDto;
import com.branovia.core.filters.services.dto.SavedFilterWithComputerIdsDto;
import com.branovia.model.AppUser;
import com.branovia.model.SavedFilter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public interface SavedFilterService {
	/**
	 * ScopeJsonQueryUtil compares scope names with this constant to decide allServers. Renaming it
	 * changes which scopes count as all servers.
	 */
	public final String OOTB_SAVED_FILTER_NAME = "All Servers";
	/**
	 * An empty JSON query object, which places no condition on the results.
	 */
	public final String OOTB_SAVED_FILTER_QUERY = "{}";

	public final String UNASSIGNED_SMART_GROUP = "Default for Patching";
	public final String WSUS_SERVERS_SMART_GROUP = "WSUS Server";
	public final String WSUS_REPLICAS_SMART_GROUP = "WSUS Replicas";

	/**
	 * Search and return the saved filter without calling secure filters - filters
	 * that assigned to the smart group without having a valid scope - Use carefully
	 *
	 * @param savedFilterId saved filter id
	 * @return the saved filter
	 */
	SavedFilter readByIdNotSecured(long savedFilterId);

	List<SavedFilter> readByIds(Collection<Long> savedFilterIds);

	List<SmartGroupUsedByProjection> findAllByIds(Collection<Long> ids);

	/**
	 * Create a filter.
	 *
	 * @param name   Name of filter
	 * @param filter Filter json
	 */
	SavedFilter create(String name, String filter);

	/**
	 * Create a filter.
	 */
	SavedFilter create(SavedFilter savedFilter);

	/**
	 * Delete filters from the db - will be deleted even if the filters are scopes
	 * of some smart groups or app users
	 */
	void forceDeleteByNames(String... savedFilterNames);

	void forceDeletePrivate();

	void deleteByNames(String... savedFilterNames);

	void updateName(String name, String newName);

	Collection<SavedFilter> read();

	/**
	 *
	 * @param userScopedOnly - when set, can fetch only from user secured filters
	 * @return a saved filter
	 */
	SavedFilter read(Long id, boolean lite, final boolean userScopedOnly);

	Collection<SavedFilter> readGlobal();

	/**
	 * ScopeJsonQueryUtil uses this to load the configured default scope by its trimmed name when a
	 * user has no scopes of their own.
	 */
	Collection<SavedFilter> readGlobalByNameUnsecured(String... names);

	void createOutOfTheBoxFilters();

	SavedFilter readByIdAndVerifyExistence(Long id);

	SavedFilter readOutOfTheBoxSavedFilter();

	SearchResult<SavedFilter> searchScoped(JsonQuery jq);

	SearchResult<SavedFilter> search(JsonQuery jq);

	List<SavedFilterServiceDto> searchSavedFilters();

	List<SavedFilterForSmartGroupDto> search();

	List<SavedFilterForSmartGroupDto> searchForDto(JsonQuery jq);

	SavedFilter readAndUpdate(Long id, boolean lite, Consumer<SavedFilter> updateFunction);

	SavedFilter update(SavedFilter savedFilter);

	SavedFilter createAndFetchGroups(SavedFilter savedFilter);

	List<SavedFilter> readAllNotPersonalized(boolean useSmartGroupPermission);

	void changeFilterOwner(AppUser oldAppUser, AppUser newAppUser);

	void deleteById(Long id);

	boolean existsWithTagNameInFilter(String tagName);

	/**
	 * Returns map of saved filter IDs to their details containing SavedFilterWithComputerIdsDto
	 */
	Map<Long, SavedFilterWithComputerIdsDto> findFilterAndComputersByIds(Set<Long> ids);
}
