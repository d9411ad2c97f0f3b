/*
 * Converts saved-filter entities and their service-layer DTOs into smart-group DTOs, and builds a
 * new saved-filter entity from a DTO. Converting an entity does three things: it reads the group's
 * filter definitions through the filter utility, counts matching endpoints with the endpoint
 * service, and decides read-only status from the group type, name and caller's permission. Only
 * editable groups are then checked for active remediation plans. The list path loads all saved
 * filters and enriches each one in parallel, as the logged-in user, with endpoint counts and
 * per-status endpoint tallies, then maps each enriched DTO. Status tallies come from group-info
 * rows, limited to the user's endpoint scope unless the user is a smart-group admin.
 */
package com.branovia.computergroups.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.computergroups.dtos.CountersDto;
import com.branovia.computergroups.dtos.SmartGroupDto;
import com.branovia.computergroups.dtos.SmartGroupFilterDto;
import com.branovia.computergroups.dtos.SmartGroupRemediationPlan;
import com.branovia.computergroups.dtos.UserDto;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.filters.services.dto.SavedFilterServiceDto;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.repositories.dto.PgComputerGroupInfoRepositoryDto;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.pg.patchlimit.services.PatchLimitationConverter;
import com.branovia.queryengine.entities.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SmartGroupConversionUtil {

    private final PatchLimitationConverter patchLimitationConverter;
    private final SmartGroupFilterUtil filterUtil;
    private final EndpointServerService endpointServerService;
    private final ComputerGroupsService computerGroupsService;
    private final SavedFilterService savedFilterService;
    private final PgComputerReadService pgComputerReadService;
    private final ScopeByServersUtil scopeByServersUtil;
    private final AuthorizationService authorizationService;
    private final UserLoginTemplate loginTemplate;

    @Autowired
    public SmartGroupConversionUtil(PatchLimitationConverter patchLimitationConverter,
                                    SmartGroupFilterUtil filterUtil,
                                    EndpointServerService endpointServerService,
                                    ComputerGroupsService computerGroupsService,
                                    SavedFilterService savedFilterService,
                                    PgComputerReadService pgComputerReadService,
                                    ScopeByServersUtil scopeByServersUtil,
                                    AuthorizationService authorizationService,
                                    UserLoginTemplate loginTemplate) {
        this.patchLimitationConverter = patchLimitationConverter;
        this.filterUtil = filterUtil;
        this.endpointServerService = endpointServerService;
        this.computerGroupsService = computerGroupsService;
        this.savedFilterService = savedFilterService;
        this.pgComputerReadService = pgComputerReadService;
        this.scopeByServersUtil = scopeByServersUtil;
        this.authorizationService = authorizationService;
        this.loginTemplate = loginTemplate;
    }

    /**
     * Builds the base DTO with convertToDto, then attaches status counters and slim limitation
     * rules when they are supplied. Null counters or rules leave those fields unset. A null entity
     * yields null here, rather than the empty DTO convertToDto would return.
     */
    SmartGroupDto convertToDtoWithCounters(SavedFilter sf, Map<EndpointUpdateStatus, Integer> counters, List<PatchLimitationRule> rules, boolean canManageGroups) {
        if (sf == null) return null;

        SmartGroupDto groupDto = convertToDto(sf, canManageGroups);

        if (counters != null) {
            // Each count is a plain map lookup, so a status absent from the map is passed on as
            // null. Endpoints in the MISSING state are reported as the pending count.
            groupDto.setCounters(new CountersDto()
                    .setFailedCount(counters.get(EndpointUpdateStatus.FAILED))
                    .setInProgressCount(counters.get(EndpointUpdateStatus.IN_PROGRESS))
                    .setInstalledCount(counters.get(EndpointUpdateStatus.INSTALLED))
                    .setPendingCount(counters.get(EndpointUpdateStatus.MISSING)));
        }

        if (rules != null) {
            groupDto.setLimitationRules(
                    rules.stream().map(patchLimitationConverter::toSlimDto).collect(Collectors.toList())
            );
        }

        return groupDto;
    }

    /**
     * Returns an empty DTO for a null entity. A non-null entity must have a creator, since its id
     * is read without a check, whereas a missing updater simply becomes a null updatedBy.
     */
    public SmartGroupDto convertToDto(SavedFilter sf, boolean canManageGroups) {
        SmartGroupDto smartGroupDto = new SmartGroupDto();

        if (sf == null)
            return smartGroupDto;

        final AppUser createdBy = sf.getCreator();
        final AppUser updatedBy = sf.getUpdatedBy();
        // Filter definitions are looked up by group name, not by id, and whether they may be
        // edited is decided from those definitions.
        Collection<SmartGroupFilterDto> filters = filterUtil.readFilters(sf.getName());
        boolean canEditFilters = filterUtil.canEditFilters(filters);

        // Entity and user ids and the endpoint count are narrowed from long to int. The count runs
        // the group's stored filter expression through the endpoint service, so each non-null
        // conversion performs one endpoint query.
        smartGroupDto
                .setId(sf.getId().intValue())
                .setName(sf.getName())
                .setDescription(sf.getDescription())
                .setType(sf.getType())
                .setStatus(sf.getStatus())
                .setForPatching(sf.getForPatching())
                .setComputerGroups(sf.getComputerGroups().stream().map(ComputerGroup::getId).map(Long::intValue).collect(Collectors.toList()))
                .setCreatedBy(new UserDto()
                        .setId(createdBy.getId().intValue())
                        .setUsername(createdBy.getUsername())
                        .setFirstName(createdBy.getFirstName())
                        .setLastName(createdBy.getLastName()))
                .setUpdatedBy(updatedBy == null ? null : new UserDto()
                        .setId(updatedBy.getId().intValue())
                        .setUsername(updatedBy.getUsername())
                        .setFirstName(updatedBy.getFirstName())
                        .setLastName(updatedBy.getLastName()))
                .setFilters(filters)
                .setEditFilters(canEditFilters)
                .setComputersCount(Long.valueOf(endpointServerService.readNumberOfResults(new Filter(sf.getFilter())))
                        .intValue());

        boolean readOnly = isReadOnlySmartGroup(sf, canManageGroups);
        smartGroupDto.setReadOnly(readOnly);

        // Read-only groups skip the remediation-plan check, so inActivatedRp keeps the DTO's
        // default for them. Otherwise one count query covers all linked computer groups, converted
        // back from int to long, and any count above zero sets the flag.
        if (!readOnly) {
            boolean inActivatedRp = computerGroupsService.countActiveRemediationPlansByComputerGroupId(smartGroupDto.getComputerGroups().stream()
                    .map(Integer::longValue).collect(Collectors.toList()))>0L;
            smartGroupDto.setInActivatedRp(inActivatedRp);
        }
        return smartGroupDto;
    }

    /**
     * Order of checks: a global system group is read-only for everyone; otherwise a caller allowed
     * to manage groups gets write access; otherwise global groups are read-only and all other
     * types writable. Example: a GLOBAL group named "All Servers" is read-only even when
     * canManageGroups is true, while a non-global group is writable even when it is false.
     */
    private boolean isReadOnlySmartGroup(SavedFilter sf, boolean canManageGroups) {
        boolean globalGroup = sf.getType() == SavedFilterType.GLOBAL;
        if (globalGroup && isSystemSmartGroup(sf.getName()))
            return true;
        if (canManageGroups)
            return false;
        if (globalGroup)
            return true;
        return false;
    }

    /**
     * The logged-in user is read once on the calling thread and passed to invokeSecured, so each
     * parallel task runs as that user. Each task changes only its own DTO, and the mapping to
     * smart-group DTOs runs sequentially after all tasks finish. A null or false flag skips the
     * matching query.
     */
    @Measure
    @Transactional(readOnly = true)
    public List<SmartGroupDto> getFromSavedFilters(Boolean fetchEpStatus, Boolean fetchEpCount) {
        AppUser appUser = authorizationService.readLoggedInUser();
        List<SavedFilterServiceDto> filters = savedFilterService.searchSavedFilters();
        filters.parallelStream().forEach(f ->
                loginTemplate.invokeSecured(() -> {
                    propagateAdditionalData(f, fetchEpStatus, fetchEpCount);
                    return null;
                }, appUser)
        );
        return filters.stream().map(this::toSmartGroupDto).collect(Collectors.toList());
    }

    /**
     * Enriches one DTO in place. The count uses the saved filter expression. The status map needs
     * the user's full endpoint scope and admin flag, read here inside the secured call.
     */
    private void propagateAdditionalData(SavedFilterServiceDto serviceDto, Boolean fetchEpStatus, Boolean fetchEpCount) {
        if(BooleanUtils.isTrue(fetchEpCount)) {
            Long endpointsCount = endpointServerService.readNumberOfResults(new Filter(serviceDto.getSavedFilterFilter()));
            serviceDto.setComputersCount(endpointsCount.intValue());
        }
        if(BooleanUtils.isTrue(fetchEpStatus)) {
            AppUser appUser = authorizationService.readLoggedInUser();
            Set<Long> scopeEndpointIds = scopeByServersUtil.getAllUserEndpointsScope(null, true).getEpIds();
            Map<GroupStatus, Long> groupStatusMap = getGroupStatusMap(serviceDto.getSavedFilterComputerGroupIds().stream().map(Long::valueOf).collect(Collectors.toList()),
                    scopeEndpointIds, scopeByServersUtil.isSGAdmin(appUser));

            serviceDto.setEndpointsGroupStatusMap(groupStatusMap);
        }
    }

    /**
     * Tallies the computers of the given groups by status. Rows outside scopeEpIds are dropped
     * unless sgAdmin is true, and a null status counts as UPDATING. Example: rows (ep 1, null),
     * (ep 2, UPDATING), (ep 3, null) with scope {1, 2} and sgAdmin false give {UPDATING=2}.
     * Statuses with no rows are absent from the map rather than mapped to zero.
     */
    public Map<GroupStatus, Long> getGroupStatusMap(Collection<Long> groupIds, Set<Long> scopeEpIds, boolean sgAdmin) {
        List<PgComputerGroupInfoRepositoryDto> computers = pgComputerReadService.getComputersGroupInfoByGroupIds(new ArrayList<>(groupIds));
        return computers
                .stream()
                .filter(c -> (sgAdmin) || scopeEpIds.contains(c.getEndpointServerId()))
                .map(c -> c.getGroupStatus() == null ? GroupStatus.UPDATING : c.getGroupStatus())
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    }

    /**
     * Maps an enriched service DTO. Unlike convertToDto, it issues no count or remediation query
     * of its own; it takes the count, read-only flag and status map already on the DTO. The type
     * string must name a SavedFilterType constant or valueOf throws, whereas the status goes
     * through a null-safe lookup. A group counts as scoped when it has any scoped users or any
     * LDAP user groups.
     */
    private SmartGroupDto toSmartGroupDto(SavedFilterServiceDto dto) {
        SmartGroupDto smartGroupDto = new SmartGroupDto();

        SavedFilterServiceDto.SavedFilterUser createdBy = dto.getSavedFilterCreator();
        SavedFilterServiceDto.SavedFilterUser updatedBy = dto.getSavedFilterUpdater();
        Collection<SmartGroupFilterDto> filters = filterUtil.readFilters(dto.getSavedFilterName());
        boolean canEditFilters = filterUtil.canEditFilters(filters);

        // inActivatedRp is set from whether the DTO's remediation plan set is non-empty.
        smartGroupDto
                .setId(dto.getSavedFilterId())
                .setName(dto.getSavedFilterName())
                .setDescription(dto.getSavedFilterDescription())
                .setType(SavedFilterType.valueOf(dto.getSavedFilterType()))
                .setStatus(GroupStatus.nullSafeValueOf(dto.getSavedFilterStatus()))
                .setForPatching(dto.getSavedFilterForPatching())
                .setComputerGroups(dto.getSavedFilterComputerGroupIds())
                .setCreatedBy(new UserDto()
                        .setId(createdBy.getId())
                        .setUsername(createdBy.getUsername())
                        .setFirstName(createdBy.getFirstName())
                        .setLastName(createdBy.getLastName()))
                .setUpdatedBy(updatedBy == null ? null : new UserDto()
                        .setId(updatedBy.getId())
                        .setUsername(updatedBy.getUsername())
                        .setFirstName(updatedBy.getFirstName())
                        .setLastName(updatedBy.getLastName()))
                .setFilters(filters)
                .setEditFilters(canEditFilters)
                .setComputersCount(dto.getComputersCount())
                .setScoped(CollectionUtils.isNotEmpty(dto.getScopedAppUserIds())
                        || CollectionUtils.isNotEmpty(dto.getLdapAppUserGroupIds()))
                .setReadOnly(dto.getReadOnly())
                .setEndpointsGroupStatusMap(dto.getEndpointsGroupStatusMap())
                .setInActivatedRp(CollectionUtils.isNotEmpty(dto.getSavedFilterRemediationPlans()))
                .setRemediationPlans(map(dto.getSavedFilterRemediationPlans()));

        return smartGroupDto;
    }

    /**
     * Plans the user can access keep their id and name. Each inaccessible plan becomes an empty
     * placeholder, so the list length still equals the number of plans.
     */
    private List<SmartGroupRemediationPlan> map(Set<SavedFilterServiceDto.SavedFilterRemediationPlan> remediationPlans) {
        return remediationPlans
                .stream()
                .map(rp -> rp.getAccessible() ?
                        new SmartGroupRemediationPlan(rp.getId(), rp.getName(), true) : new SmartGroupRemediationPlan())
                .collect(Collectors.toList());
    }

    /**
     * Exact, case-sensitive match against four fixed names. The two WSUS names are the same group
     * values that SmartGroupInit checks on WSUS endpoints.
     */
    private boolean isSystemSmartGroup(String smartGroupName) {
        return smartGroupName.equals("All Servers")
                || smartGroupName.equals("WSUS Server")
                || smartGroupName.equals("WSUS Replicas")
                || smartGroupName.equals("Default for Patching");
    }

    /**
     * Copies only name, description, type and patching flag. The stored filter expression is the
     * left element of the pair createQuery builds from the DTO's filter definitions. Id, status,
     * users and computer groups are not set here.
     */
    SavedFilter toEntity(SmartGroupDto dto) {
        SavedFilter smartGroup = new SavedFilter();
        smartGroup
                .setName(dto.getName())
                .setDescription(dto.getDescription())
                .setType(dto.getType())
                .setForPatching(dto.getForPatching())
                .setFilter(filterUtil.createQuery(dto.getFilters()).getLeft());

        return smartGroup;
    }
}
