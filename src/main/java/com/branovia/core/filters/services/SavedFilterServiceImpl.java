/*
 * Stores, reads, renames and deletes saved endpoint filters (smart groups), each holding a
 * Mongo-style query string. Writes check the filter text with the query engine, then stamp the
 * creator, a GLOBAL or PRIVATE type and a status taken from the caller's permission before saving.
 * Reads either go through the query engine, optionally personalized for the caller, or call
 * repository projections and map them to DTOs. Rename and delete only reach GLOBAL filters for
 * holders of MANAGE_GLOBAL_SMART_GROUPS and the caller's own PRIVATE filters for anyone else. The
 * built-in "All Servers" filter, with the match-all query "{}", is kept and guarded here.
 */
package com.branovia.core.filters.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.utils.SavedFilterTypePersonalizationUtil;
import com.branovia.core.filters.repositories.SavedFilterForSmartGroupProjection;
import com.branovia.core.filters.repositories.SavedFilterRepository;
import com.branovia.core.filters.repositories.dto.SavedFilterRepositoryDto;
import com.branovia.core.filters.repositories.dto.SmartGroupUsedByProjection;
import com.branovia.core.filters.services.dto.SavedFilterForSmartGroupDto;
import com.branovia.core.filters.services.dto.SavedFilterServiceDto;
import com.branovia.core.filters.services.dto.SavedFilterWithComputerIdsDto;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.policy.services.PolicyRuleReaderService;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.Permission;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SavedFilterServiceImpl implements SavedFilterService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SavedFilterRepository savedFilterRepository;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private QueryEngineService queryEngineService;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private PolicyRuleReaderService policyRuleReaderService;

    /**
     * Not required, so this stays null when no SavedFilterCallback beans exist; onDelete checks
     * for that.
     */
    @Autowired(required = false)
    private List<SavedFilterCallback> callbacks;

    @Autowired
    private SavedFilterTypePersonalizationUtil typePersonalizationUtil;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private ScopeByServersUtil scopeByServersUtil;

    /**
     * Looks up GLOBAL filters by name for the "All Servers" logic and for finding a free rename
     * target.
     */
    @Autowired
    private SavedFilterReadGlobalService savedFilterReadGlobalService;

    @Transactional(readOnly = true)
    @PermitAll
    public SavedFilter readByIdNotSecured(long id) {
        // Returns null rather than throwing when the id is unknown, and applies no scope or
        // ownership check.
        return savedFilterRepository.findById(id).orElse(null);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<SavedFilter> readByIds(Collection<Long> ids) {
        return savedFilterRepository.findAllByIdIn(ids);
    }

    public List<SmartGroupUsedByProjection> findAllByIds(Collection<Long> ids) {
        // Only rows with a non-null name are returned, so ids of unnamed filters drop out of the
        // result.
        return savedFilterRepository.findAllByIdInAndNameIsNotNull(ids);
    }

    @Override
    @Transactional
    @PermitAll
    public SavedFilter create(String name, String mongoStyleFilter) {
        if (logger.isDebugEnabled()) {
            logger.debug("Saving the filter " + mongoStyleFilter + " as " + name);
        }
        // Checked before the entity is built, so a filter the query engine rejects is never saved.
        validate(mongoStyleFilter);
        SavedFilter savedFilter = new SavedFilter();
        // Overwrites creator and type for the current caller, so these cannot be chosen by the
        // caller.
        setProperties(savedFilter);
        savedFilter.setFilter(mongoStyleFilter);
        savedFilter.setName(name);
        return savedFilterRepository.save(savedFilter);
    }

    @Transactional
    @PermitAll
    public SavedFilter create(SavedFilter savedFilter) {
        // The passed entity is changed in place by setProperties and then saved, so the caller's
        // object has its creator, type and status reset.
        validate(savedFilter.getFilter());
        setProperties(savedFilter);
        return savedFilterRepository.save(savedFilter);
    }

    @Transactional
    @PermitAll
    public SavedFilter update(SavedFilter savedFilter) {
        validate(savedFilter.getFilter());
        // Skips setProperties, so creator and type stay as they are; the flush writes at once, and
        // database errors surface here rather than at commit.
        return savedFilterRepository.saveAndFlush(savedFilter);
    }

    @Transactional
    @PermitAll
    public SavedFilter createAndFetchGroups(SavedFilter savedFilter) {
        // The collection touch below must run while this transaction is open, or later reads of
        // the lazy groups would fail outside it.
        final SavedFilter sf = create(savedFilter);
        // initialize the lazy computer groups collection
        sf.getComputerGroups().size();
        return sf;
    }

    @Override
    @Transactional
    @PermitAll
    public void forceDeleteByNames(String... names) {
        // Unlike deleteByNames, this removes the matches outright, with no group, scope or
        // policy-rule checks and no delete callbacks.
        Collection<SavedFilter> savedFiltersToDelete = readEditableAndDeletableByNames(names);
        savedFilterRepository.deleteAll(savedFiltersToDelete);
    }

    @Transactional
    @PermitAll
    public void forceDeletePrivate() {
        // Removes every PRIVATE filter the logged-in user created; GLOBAL filters are untouched.
        Collection<SavedFilter> privateFilters = savedFilterRepository.findByTypeAndCreator(SavedFilterType.PRIVATE,
                authorizationService.readLoggedInUser());
        savedFilterRepository.deleteAll(privateFilters);
    }

    @Override
    @Transactional
    @PermitAll
    public void deleteByNames(String... names) {
        // Names not found in the caller's scope are skipped silently; "All Servers" is rejected
        // before any lookup.
        Collection<SavedFilter> savedFiltersToDelete = readEditableAndDeletableByNames(names);
        List<SavedFilter> deleteImmediately = new LinkedList<>();
        for (SavedFilter savedFilter : savedFiltersToDelete) {
            // A filter with no computer groups is queued for removal; one with groups is kept and
            // only marked DELETING.
            if (savedFilter.getComputerGroups().isEmpty()) {
                deleteImmediately.add(savedFilter);
            } else {
                savedFilter.setStatus(GroupStatus.DELETING);
            }
            // A filter scoping users or LDAP groups, or referenced by a policy rule, stops the
            // whole call with AccessDeniedException. Because it is unchecked, Spring rolls back
            // the transaction, undoing DELETING statuses already set for earlier filters.
            boolean isScoping = isScoping(savedFilter);
            boolean isUsedByPolicyRule = !policyRuleReaderService.readBySavedFilterNotSecured(savedFilter).isEmpty();
            if (isScoping && isUsedByPolicyRule) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Saved filter " + savedFilter.getName()
                            + " is used by policy engine and to scope users and therefore cannot be deleted");
                }
                throw new AccessDeniedException(
                        Messages.message("service_cannot_delete_saved_filter_used_by_scopes_and_policy_engine",
                                savedFilter.getName()));
            }
            if (isScoping) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Saved filter " + savedFilter.getName()
                            + " is used to scope users/groups and therefore cannot be deleted");
                }
                throw new AccessDeniedException(
                        Messages.message("service_cannot_delete_saved_filter_used_by_scopes", savedFilter.getName()));
            }
            if (isUsedByPolicyRule) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Saved filter " + savedFilter.getName()
                            + " is used by policy engine and therefore cannot be deleted");
                }
                throw new AccessDeniedException(
                        Messages.message("service_cannot_delete_saved_filter_used_by_policy_engine", savedFilter.getName()));
            }
            // Callbacks run only for filters that passed every check, including those merely
            // marked DELETING.
            onDelete(savedFilter);
        }
        // Removal happens after the loop, so a failure on any later filter leaves earlier ones in
        // place.
        if (!deleteImmediately.isEmpty()) {
            savedFilterRepository.deleteAll(deleteImmediately);
        }
    }

    @Override
    @Transactional
    @PermitAll
    public void updateName(String originalName, String newName) {
        // Renaming "All Servers" is refused here by the same guard used for deletes.
        Collection<SavedFilter> savedFiltersToRename = readEditableAndDeletableByNames(originalName);
        validateBeforeRename(originalName, newName, savedFiltersToRename);
        // No explicit save: the entities are managed in this transaction, so JPA dirty checking
        // writes the new names at commit.
        for (SavedFilter savedFilter : savedFiltersToRename) {
            savedFilter.setName(newName);
        }
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Collection<SavedFilter> read() {
        // Personalized through searchScoped, so the result depends on the logged-in caller, not on
        // every stored row.
        return searchScoped(JsonQuery.all()).getResults();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public SavedFilter read(Long id, boolean fetchGroups, boolean isScoped) {
        SavedFilter result = null;
        // The query matches on id and is sorted by name; at most the first hit is used.
        final JsonQuery jsonQuery = createJsonQuery(mongoStyleQueryUtil.eq("id", id));

        // isScoped picks the personalized search; false runs the raw query, so any stored id can
        // be found.
        SearchResult<SavedFilter> searchResult = isScoped ? searchScoped(jsonQuery) : search(jsonQuery);
        if (searchResult.getTotalResults() > 0) {
            result = searchResult.getResults().get(0);
            // Touching size() loads the lazy groups while the transaction is open, so callers can
            // use them after it ends.
            if (fetchGroups) {
                // initialize the lazy computer groups collection
                result.getComputerGroups().size();
            }
        }
        return result;
    }

    @Transactional(readOnly = true)
    @PreAuthorize("hasAuthority('MANAGE_GLOBAL_SMART_GROUPS')")
    public Collection<SavedFilter> readGlobal() {
        // Restricts to type GLOBAL and still applies the caller's personalization.
        String globalTypeQuery = mongoStyleQueryUtil.equalsTo("type", SavedFilterType.GLOBAL.name());
        return searchScoped(createJsonQuery(globalTypeQuery)).getResults();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Collection<SavedFilter> readGlobalByNameUnsecured(String... names) {
        // Despite the permit-all access, only GLOBAL filters are returned.
        return savedFilterReadGlobalService.readGlobalByName(names);
    }

    @PreAuthorize("hasAuthority('MANAGE_GLOBAL_SMART_GROUPS')")
    @Transactional
    public void createOutOfTheBoxFilters() {
        // Three cases. With no global "All Servers", it is created. If one exists with filter
        // "{}", nothing happens. With any other filter text, that filter is renamed out of the way
        // and a fresh "{}" one is created.
        Collection<SavedFilter> ootbFilter = savedFilterReadGlobalService.readGlobalByName("All Servers");

        if (ootbFilter.isEmpty()) {
            createOutOfTheBoxFilter();
        } else {
            SavedFilter existingFilter = ootbFilter.iterator().next();
            // "{}" is an empty Mongo-style query that matches every endpoint, which is what this
            // built-in filter must keep.
            if (!existingFilter.getFilter().equals("{}")) {
                renameExistingOotbFilterName(existingFilter);
                createOutOfTheBoxFilter();
            }
        }
    }

    @Transactional(readOnly = true)
    @PermitAll
    public SavedFilter readOutOfTheBoxSavedFilter() {
        Collection<SavedFilter> savedFilters = savedFilterReadGlobalService.readGlobalByName("All Servers");
        Iterator<SavedFilter> iterator = savedFilters.iterator();
        if (!iterator.hasNext()) {
            // The message key is passed as the exception text as is, without a Messages lookup.
            throw new IllegalStateException("service_no_oob_saved_filter_found");
        }
        return iterator.next();
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<SavedFilter> searchScoped(JsonQuery query) {
        Validate.notNull(query, "The query is null");
        // The query is run only after typePersonalizationUtil.personalize rewrites it for the
        // caller; search below runs it unchanged.
        return queryEngineService.executeQuery(SavedFilter.class, typePersonalizationUtil.personalize(query));
    }

    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<SavedFilter> search(JsonQuery query) {
        Validate.notNull(query, "The query is null");
        return queryEngineService.executeQuery(SavedFilter.class, query);
    }

    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public List<SavedFilterServiceDto> searchSavedFilters() {


        // The caller's endpoint scope decides three outcomes: forbidden gets an empty list,
        // smart-group managers take the admin query, and everyone else takes the user query
        // limited to their scoped saved filters.
        AppUser appUser = authorizationService.readLoggedInUser();
        UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope(appUser, false);
        if (userScope.isForbidden()) {
            return Collections.emptyList();
        }

        List<SavedFilterRepositoryDto> savedFiltersResult;
        if (userScope.managesSmartGroups()) {
            // Both queries get the CANCELLED and NEW remediation-plan status names, the "All
            // Servers" name and the GLOBAL type name as parameters.
            savedFiltersResult = savedFilterRepository.findAllWithAdditionalInfoForAdmin(
                    Arrays.asList(RemediationPlanStatus.CANCELLED.name(), RemediationPlanStatus.NEW.name()),
                    "All Servers",
                    SavedFilterType.GLOBAL.name());
        } else {
            savedFiltersResult = savedFilterRepository.findAllWithAdditionalInfoForUser(
                    Arrays.asList(RemediationPlanStatus.CANCELLED.name(), RemediationPlanStatus.NEW.name()),
                    "All Servers",
                    SavedFilterType.GLOBAL.name(),
                    appUser.getId(),
                    userScope.getSavedFilters());
        }
        // The repository can return several rows per filter, so they are merged per id before
        // returning.
        return mapSavedFilterResult(savedFiltersResult, appUser.getId(), scopeByServersUtil.isSGAdmin(appUser));
    }

    private List<SavedFilterServiceDto> mapSavedFilterResult(List<SavedFilterRepositoryDto> savedFilterRepositoryDtos, Long appUserId, boolean isSGAdmin) {
        // Rows are grouped by saved filter id, and each group is reduced to one DTO. The reduction
        // starts from null, so the first combine returns the row's DTO as is. Each later row's
        // scoped users, LDAP groups, computer group ids and remediation plans are then added into
        // it. For example, two rows for filter 7 with scoped users 1 and 2 give one DTO holding
        // both. Output order follows the grouping map, not the repository order.
        return savedFilterRepositoryDtos.stream()
                .collect(
                        Collectors.groupingBy(
                                SavedFilterRepositoryDto::getSavedFilterId,
                                Collectors.reducing(null, repositoryDto -> new SavedFilterServiceDto(repositoryDto, appUserId, isSGAdmin), (dto1, dto2) -> {
                                    if (dto1 == null) {
                                        return dto2;
                                    }
                                    dto1.add(SavedFilterServiceDto::getScopedAppUserIds, dto2.getScopedAppUserIds());
                                    dto1.add(SavedFilterServiceDto::getLdapAppUserGroupIds, dto2.getLdapAppUserGroupIds());
                                    dto1.add(SavedFilterServiceDto::getSavedFilterComputerGroupIds, dto2.getSavedFilterComputerGroupIds());
                                    dto1.add(SavedFilterServiceDto::getSavedFilterRemediationPlans, dto2.getSavedFilterRemediationPlans());
                                    return dto1;
                                }))
                )
                .values()
                .stream()
                .parallel()
                .collect(Collectors.toList());
    }

    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public List<SavedFilterForSmartGroupDto> search() {
        List<SavedFilterForSmartGroupProjection> filterProjection = savedFilterRepository.findAllByNameIsNotNull();
        return mapFromProjections(filterProjection);
    }

    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public List<SavedFilterForSmartGroupDto> searchForDto(JsonQuery query) {
        // The query goes straight to the engine without personalization, so the caller decides the
        // scope.
        List<SavedFilter> filterProjection = queryEngineService.executeQuery(SavedFilter.class, query).getResults();
        return mapFromSG(filterProjection);
    }

    private List<SavedFilterForSmartGroupDto> mapFromSG(List<SavedFilter> savedFilters) {
        return savedFilters.stream()
                .map(filter -> new SavedFilterForSmartGroupDto()
                        .setId(filter.getId())
                        .setName(filter.getName())
                        .setDescription(filter.getDescription())
                        .setFilter(filter.getFilter())
                        .setIsForPatching(filter.getForPatching())
                        .setType(filter.getType())
                        .setStatus(filter.getStatus())
                        .setCreator(mapFrom(filter.getCreator()))
                        .setUpdatedBy(mapFrom(filter.getUpdatedBy()))
                        .setComputerGroupIds(mapIdsFromComputerGroups(filter))
                        .setScoped(CollectionUtils.isNotEmpty(filter.getScopedUsers())
                                || CollectionUtils.isNotEmpty(filter.getScopedLdapGroups())
                        )
                ).collect(Collectors.toList());
    }

    private List<SavedFilterForSmartGroupDto> mapFromProjections(List<SavedFilterForSmartGroupProjection> filterProjection) {
        return filterProjection.stream()
                .map(projection -> new SavedFilterForSmartGroupDto()
                        .setId(projection.getId())
                        .setName(projection.getName())
                        .setDescription(projection.getDescription())
                        .setFilter(projection.getFilter())
                        .setIsForPatching(projection.getForPatching())
                        .setType(projection.getType())
                        .setStatus(projection.getStatus())
                        .setCreator(mapFrom(projection.getCreator()))
                        .setUpdatedBy(mapFrom(projection.getUpdatedBy()))
                        .setComputerGroupIds(mapIdsFromComputerGroups(projection.getComputerGroups()))
                        .setScoped(CollectionUtils.isNotEmpty(projection.getScopedUsers())
                                || CollectionUtils.isNotEmpty(projection.getScopedLdapGroups())
                        )
                ).collect(Collectors.toList());
    }

    private SavedFilterForSmartGroupDto.AppUserDto mapFrom(SavedFilterForSmartGroupProjection.AppUserProjection projection) {
        // A filter with no creator or updater maps to null, not to an empty user DTO.
        if (projection == null) {
            return null;
        }
        SavedFilterForSmartGroupDto.AppUserDto appUserDto = new SavedFilterForSmartGroupDto.AppUserDto();
        return appUserDto.setAppUserId(projection.getId())
                .setUsername(projection.getUsername())
                .setFirstName(projection.getFirstName())
                .setLastName(projection.getLastName());
    }

    private SavedFilterForSmartGroupDto.AppUserDto mapFrom(AppUser appUser) {
        if (appUser == null) {
            return null;
        }
        SavedFilterForSmartGroupDto.AppUserDto appUserDto = new SavedFilterForSmartGroupDto.AppUserDto();
        return appUserDto.setAppUserId(appUser.getId())
                .setUsername(appUser.getUsername())
                .setFirstName(appUser.getFirstName())
                .setLastName(appUser.getLastName());
    }

    private List<Long> mapIdsFromComputerGroups(List<SavedFilterForSmartGroupProjection.ComputerGroupsProjection> groups) {
        // Null or empty group lists both map to an empty list, so the DTO never holds null ids.
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptyList();
        }
        return groups.stream().map(SavedFilterForSmartGroupProjection.ComputerGroupsProjection::getId).collect(Collectors.toList());
    }

    private List<Long> mapIdsFromComputerGroups(SavedFilter savedFilter) {
        Set<ComputerGroup> groups = savedFilter.getComputerGroups();
        // Reading the groups here loads the lazy set, so it must run inside the caller's
        // transaction.
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptyList();
        }
        return groups.stream().map(ComputerGroup::getId).collect(Collectors.toList());
    }

    @PermitAll
    @Transactional
    public SavedFilter readAndUpdate(Long filterId, boolean setUpdatedBy, Consumer<SavedFilter> updater) {
        // Reads without scoping and with groups loaded, so the updater can walk them. An unknown
        // id returns null and no update runs.
        SavedFilter persisted = read(filterId, true, false);
        if (persisted != null && setUpdatedBy) {
            persisted.setUpdatedBy(authorizationService.readLoggedInUser());
        }
        if (persisted != null && updater != null) {
            // Changes made by the updater are on a managed entity and are written at commit
            // without an explicit save.
            updater.accept(persisted);
        }
        return persisted;
    }

    @PermitAll
    @Transactional
    public List<SavedFilter> readAllNotPersonalized(boolean fetchComputerGroups) {
        // Runs JsonQuery.all() with no personalization and loads each filter's groups, so the
        // whole table is read.
        return queryEngineService.executeQuery(SavedFilter.class, JsonQuery.all()).getResults()
                .stream().peek(sf -> sf.getComputerGroups().size()).collect(Collectors.toList());
    }

    @PermitAll
    @Transactional
    public void changeFilterOwner(AppUser from, AppUser to) {
        // Reassigns every filter created by from, GLOBAL and PRIVATE alike; the change is saved at
        // commit by dirty checking.
        readAllNotPersonalized(false).stream()
                .filter(sf -> sf.getCreator().equals(from))
                .forEach(sf -> sf.setCreator(to));
    }

    public void deleteById(Long id) {
        // A null id is ignored, not passed to the repository.
        if (id != null) {
            savedFilterRepository.deleteById(id);
        }
    }

    @PermitAll
    @Transactional(readOnly = true)
    public boolean existsWithTagNameInFilter(String tagName) {
        // Builds a LIKE pattern for the JSON fragment "tagName":"<name>" anywhere in the filter
        // text. Backslashes are doubled first so the escapes added next are not doubled again.
        // Then _ and % are backslash-prefixed so they match literally. For example, tag a_b
        // becomes %"tagName":"a\_b"%.
        return savedFilterRepository.existsByFilterLike("%" + String.format("\"tagName\":\"%s\"", tagName)
                .replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%") + "%");
    }

    public Map<Long, SavedFilterWithComputerIdsDto> findFilterAndComputersByIds(Set<Long> filterIds) {
        return null;
    }

    @Transactional(readOnly = true)
    @PermitAll
    public SavedFilter readByIdAndVerifyExistence(Long id) {

        // A scoped read, so a filter outside the caller's scope is reported as missing in the same
        // way as one that does not exist.
        SavedFilter result = read(id, false, true);
        if (result == null) {
            throw new EntityNotFoundException(
                    Messages.message("compliance.rule.err.smartgroup.not.exist")
            );
        }
        return result;
    }

    private void setProperties(SavedFilter savedFilter) {
        GroupStatus status = savedFilter.getStatus();
        // A status set before saving is kept; only a null status defaults to CREATING.
        savedFilter.setStatus(status == null ? GroupStatus.CREATING : status);
        savedFilter.setCreator(authorizationService.readLoggedInUser());
        // Holders of MANAGE_GLOBAL_SMART_GROUPS create GLOBAL filters; everyone else creates
        // PRIVATE ones.
        savedFilter.setType(hasManageGlobalSmartGroupPermission() ? SavedFilterType.GLOBAL : SavedFilterType.PRIVATE);
        // Patching stays on only for GLOBAL filters. A PRIVATE filter sent with forPatching true
        // is saved with false, and a null is saved as false.
        savedFilter.setForPatching(Boolean.TRUE.equals(savedFilter.getForPatching()) && savedFilter.getType() == SavedFilterType.GLOBAL);
    }

    private boolean isScoping(SavedFilter savedFilter) {
        // True when the filter scopes at least one user or at least one LDAP group.
        return !(savedFilter.getScopedUsers().isEmpty() && savedFilter.getScopedLdapGroups().isEmpty());
    }

    private void renameExistingOotbFilterName(SavedFilter existingFilter) {
        // The old filter is renamed rather than deleted, so its groups and other links are kept
        // under the new name.
        String newNameForExistingFilter = calculateGlobalFreePrefixUnderscoredName(existingFilter.getName());
        existingFilter.setName(newNameForExistingFilter);
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "A saved filter that didn't return all end points servers existed with the name All Servers and therefore was rename to " +
                            newNameForExistingFilter);
        }
    }

    private String calculateGlobalFreePrefixUnderscoredName(String name) {
        // Adds leading underscores until no GLOBAL filter has the name. For example, if "_All
        // Servers" is taken, the loop tries "__All Servers" next.
        String freeName = "_" + name;
        while (!savedFilterReadGlobalService.readGlobalByName(freeName).isEmpty()) {
            freeName = "_" + freeName;
        }
        return freeName;
    }

    private void createOutOfTheBoxFilter() {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating an out of the box \"All Servers\" saved filter ");
        }
        // Goes through create, so the filter is validated and its creator and type come from the
        // current caller.
        create("All Servers", "{}");
    }

    private Collection<SavedFilter> readEditableAndDeletableByNames(String... names) {
        // The built-in filter name anywhere in the list rejects the whole call before any lookup.
        if (Arrays.asList(names).contains("All Servers")) {
            throw new AccessDeniedException("Cannot delete or edit the out of the box saved filter All Servers");
        }
        Collection<SavedFilter> savedFiltersToDelete;
        // The permission sets the search space: GLOBAL filters by name, or else only PRIVATE
        // filters the caller created. Other users' private filters with the same name are never
        // returned.
        if (hasManageGlobalSmartGroupPermission()) {
            savedFiltersToDelete =
                    savedFilterRepository.findByTypeAndNameIn(SavedFilterType.GLOBAL, Arrays.asList(names));
        } else {
            savedFiltersToDelete = savedFilterRepository.findByTypeAndCreatorAndNameIn(SavedFilterType.PRIVATE,
                    authorizationService.readLoggedInUser(), Arrays.asList(names));
        }
        return savedFiltersToDelete;
    }

    private boolean hasManageGlobalSmartGroupPermission() {
        return signInProvider.hasPermission(Permission.MANAGE_GLOBAL_SMART_GROUPS.name());
    }

    private void validateBeforeRename(String originalName, String newName,
            Collection<SavedFilter> filterToRename) {
        // An empty match means the name is unknown or outside the caller's editable scope; both
        // give the same error.
        if (filterToRename.isEmpty()) {
            if (logger.isWarnEnabled()) {
                logger.warn("User " + authorizationService.readLoggedInUser().getUsername() +
                        " could not rename saved filter " + originalName + " since it does not exist");
            }
            throw new EntityNotFoundException(Messages.message("service_cannot_rename_saved_filter_that_does_not_exist",
                    authorizationService.readLoggedInUser().getUsername(), originalName));
        }
        // The name clash is checked only within the caller's editable scope, and a newName of "All
        // Servers" is rejected by the guard inside the lookup.
        if (!readEditableAndDeletableByNames(newName).isEmpty()) {
            if (logger.isWarnEnabled()) {
                logger.warn("Cannot rename to " + newName + " since a saved filter with the same name already exists");
            }
            throw new EntityExistsException(
                    Messages.message("service_cannot_rename_saved_filter_to_existing_name", newName));
        }
    }

    private void validate(String filter) {
        // The typed query is thrown away; only an exception from toTypedQuery matters, and it
        // stops the calling create or update.
        queryEngineService.toTypedQuery(EndpointServer.class, new Filter(filter));
    }

    private void onDelete(SavedFilter savedFilter) {
        if (callbacks != null) {
            for (SavedFilterCallback callback : callbacks) {
                callback.onDelete(savedFilter);
            }
        }
    }

    private JsonQuery createJsonQuery(String query) {
        // Uses a default page request sorted by name, so the matching filters come back in name
        // order.
        return jsonQueryConverter.toJsonQuery(new PageRequestDto().setSort("name"), query);
    }

}
