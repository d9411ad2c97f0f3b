package com.branovia.core.filters.services.dto;

import com.branovia.core.filters.repositories.dto.SavedFilterRepositoryDto;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilterType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A saved filter built from the rows of SavedFilterRepository's "additional info" queries. Each row
 * carries at most one scoped user, LDAP group, computer group and remediation plan; rows of the same
 * filter are folded into one DTO with add.
 */
@Data
@NoArgsConstructor
public class SavedFilterServiceDto {
    private Integer savedFilterId;
    private String savedFilterName;
    private String savedFilterDescription;
    private String savedFilterFilter;
    private String savedFilterType;
    private String savedFilterStatus;
    private Boolean savedFilterForPatching;
    private SavedFilterUser savedFilterCreator;
    private SavedFilterUser savedFilterUpdater;
    private Set<Integer> scopedAppUserIds = new HashSet<>();
    private Set<Integer> ldapAppUserGroupIds = new HashSet<>();
    private Set<Integer> savedFilterComputerGroupIds = new HashSet<>();
    private Set<SavedFilterRemediationPlan> savedFilterRemediationPlans = new HashSet<>();
    private Boolean readOnly;
    private Integer computersCount;
    private Map<GroupStatus, Long> endpointsGroupStatusMap;

    /**
     * A remediation plan is accessible to smart group admins and to the user who created it. The
     * filter is read-only when it is a global system group, or, for a user who isn't a smart group
     * admin, when it is global or created by someone else.
     */
    public SavedFilterServiceDto(SavedFilterRepositoryDto row, Long appUserId, boolean isSGAdmin) {
        this.savedFilterId = row.getSavedFilterId();
        this.savedFilterName = row.getSavedFilterName();
        this.savedFilterDescription = row.getSavedFilterDescription();
        this.savedFilterFilter = row.getSavedFilterFilter();
        this.savedFilterType = row.getSavedFilterType();
        this.savedFilterStatus = row.getSavedFilterStatus();
        this.savedFilterForPatching = row.getSavedFilterForPatching();
        this.savedFilterCreator = row.getSavedFilterCreatorId() == null ? null : new SavedFilterUser(row.getSavedFilterCreatorId(),
                row.getSavedFilterCreatorUsername(), row.getSavedFilterCreatorFirstName(), row.getSavedFilterCreatorLastName());
        this.savedFilterUpdater = row.getSavedFilterUpdaterId() == null ? null : new SavedFilterUser(row.getSavedFilterUpdaterId(),
                row.getSavedFilterUpdaterUsername(), row.getSavedFilterUpdaterFirstName(), row.getSavedFilterUpdaterLastName());
        addIfNotNull(scopedAppUserIds, row.getScopedAppUserId());
        addIfNotNull(ldapAppUserGroupIds, row.getLdapAppUserGroupId());
        addIfNotNull(savedFilterComputerGroupIds, row.getSavedFilterComputerGroupId());
        if (row.getRemediationPlanId() != null) {
            boolean accessible = isSGAdmin || (appUserId != null && row.getRemediationPlanCreatorId() != null
                    && appUserId.longValue() == row.getRemediationPlanCreatorId().longValue());
            savedFilterRemediationPlans.add(new SavedFilterRemediationPlan(row.getRemediationPlanId(), row.getRemediationPlanName(), accessible));
        }
        boolean global = SavedFilterType.GLOBAL.name().equals(savedFilterType);
        boolean createdByUser = savedFilterCreator != null && appUserId != null
                && appUserId.longValue() == savedFilterCreator.getId().longValue();
        this.readOnly = global && isSystemSmartGroup(savedFilterName) || !isSGAdmin && (global || !createdByUser);
    }

    /**
     * Adds the values to the collection the getter returns from this DTO.
     */
    public <T> void add(Function<SavedFilterServiceDto, Collection<T>> getter, Collection<T> values) {
        if (values != null) {
            getter.apply(this).addAll(values);
        }
    }

    private static <T> void addIfNotNull(Set<T> set, T value) {
        if (value != null) {
            set.add(value);
        }
    }

    private static boolean isSystemSmartGroup(String name) {
        return Objects.equals(name, "All Servers") || Objects.equals(name, "WSUS Server")
                || Objects.equals(name, "WSUS Replicas") || Objects.equals(name, "Default for Patching");
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SavedFilterUser {
        private Integer id;
        private String username;
        private String firstName;
        private String lastName;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SavedFilterRemediationPlan {
        private Integer id;
        private String name;
        private Boolean accessible;
    }
}
