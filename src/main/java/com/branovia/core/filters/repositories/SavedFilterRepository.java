/*
 * Spring Data JPA repository for SavedFilter, mixing JPQL queries, derived finders and two native
 * SQL queries. The native queries return flat rows that join a saved filter with its creator,
 * updater, scoped users, LDAP groups, computer groups and the remediation plans reachable through
 * cycles, so one filter can appear on many rows.
 */
package com.branovia.core.filters.repositories;

import com.branovia.core.filters.repositories.dto.SavedFilterRepositoryDto;
import com.branovia.core.filters.repositories.dto.SmartGroupUsedByProjection;
import com.branovia.model.AppUser;
import com.branovia.model.GroupStatus;
import com.branovia.model.LdapGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SavedFilterRepository extends JpaRepository<SavedFilter, Long> {

    /**
     * Matches filters of the given type whose name is in the given collection; names with no match
     * are simply absent from the result.
     */
    @Query("select s from SavedFilter s where s.type = ?1 and s.name in ?2")
	Collection<SavedFilter> findByTypeAndNameIn(SavedFilterType type, Collection<String> names);

    /**
     * Same as the name lookup, further limited to filters created by the given user.
     */
    @Query("select s from SavedFilter s where s.type = ?1 and s.creator = ?2 and s.name in ?3")
    Collection<SavedFilter> findByTypeAndCreatorAndNameIn(SavedFilterType type, AppUser user, Collection<String> names);

    /**
     * Finds filters whose scopedLdapGroups collection contains the given group.
     */
    @Query("select s from SavedFilter s where ?1 member of s.scopedLdapGroups")
    Collection<SavedFilter> findByScopedWithLdapGroup(LdapGroup ldapGroup);

    /**
     * Returns null when no filter matches; Spring Data throws if more than one row matches.
     */
    SavedFilter findByTypeAndId(SavedFilterType type, Long id);

    Collection<SavedFilter> findByType(SavedFilterType type);

    SavedFilter findByTypeAndCreatorAndId(SavedFilterType type, AppUser creator, Long id);

    Collection<SavedFilter> findByTypeAndCreator(SavedFilterType type, AppUser creator);

    /**
     * Matches filters whose scopedUsers collection contains the given user.
     */
    Collection<SavedFilter> findByScopedUsers(AppUser user);

    /**
     * Returns projections for every filter that has a name, with no type or status restriction.
     */
    List<SavedFilterForSmartGroupProjection> findAllByNameIsNotNull();

    List<SavedFilter> findAllByIdIn(Collection<Long> ids);

    List<SmartGroupUsedByProjection> findAllByIdInAndNameIsNotNull(Collection<Long> ids);

    /**
     * Like does not add wildcards, so the caller must put % into name for a partial match;
     * ignore-case applies to the name only.
     */
    List<SavedFilterForSmartGroupProjection> findAllByNameLikeIgnoreCaseAndStatusIn(String name, List<GroupStatus> groupStatuses);

    /**
     * The argument is used as a LIKE pattern as given, so it must contain % wildcards to match a
     * substring of the filter text.
     */
    boolean existsByFilterLike(String substring);

    /**
     * Positional parameters: ?1 lists the remediation plan statuses to leave out, ?2 names a
     * filter to exclude, and ?3 is the type compared with the stored type column as text. Every
     * LEFT JOIN multiplies rows, so a filter with 2 scoped users, 3 LDAP groups and 1 computer
     * group gives 6 rows, and callers must group them by savedFilterId. The INNER JOIN on creator
     * drops filters with no matching appuser row. The nested pcg1 join fills the plan columns only
     * for computer groups that reach a plan with an allowed status; otherwise they are null and
     * the filter row stays. A null ?2 makes the != test unknown, which removes every row.
     */
    @Query(value = "SELECT sf.id as savedFilterId, " +
            "sf.name as savedFilterName, " +
            "sf.description as savedFilterDescription, " +
            "sf.filter as savedFilterFilter, " +
            "sf.type as savedFilterType, " +
            "sf.for_patching as savedFilterForPatching, " +
            "sf.status as savedFilterStatus, " +
            "a.id as savedFilterCreatorId, " +
            "a.username as savedFilterCreatorUsername, " +
            "a.firstname as savedFilterCreatorFirstName, " +
            "a.lastname as savedFilterCreatorLastName, " +
            "a1.id as savedFilterUpdaterId, " +
            "a1.username as savedFilterUpdaterUsername, " +
            "a1.firstname as savedFilterUpdaterFirstName, " +
            "a1.lastname as savedFilterUpdaterLastName, " +
            "asf.appuser_id as scopedAppUserId, " +
            "lgsf.ldap_group_id as ldapAppUserGroupId, " +
            "pcg.id as savedFilterComputerGroupId, " +
            "prp.id as remediationPlanId, " +
            "prp.name as remediationPlanName, " +
            "prp.created_by_id as remediationPlanCreatorId " +
            "FROM saved_filters sf " +
            "INNER JOIN appuser a " +
            "ON sf.creator_id = a.id " +
            "LEFT JOIN appuser a1 " +
            "ON sf.updated_by_id = a1.id " +
            "LEFT JOIN appuser_saved_filters asf " +
            "ON sf.id = asf.saved_filter_id " +
            "LEFT JOIN ldap_group_saved_filters lgsf " +
            "ON sf.id = lgsf.saved_filter_id " +
            "LEFT JOIN pg_computer_group pcg " +
            "ON sf.id = pcg.saved_filter_id " +
            "LEFT JOIN pg_computer_group pcg1 " +
            "  INNER JOIN pg_cycle_step pcs ON pcg1.id = pcs.computer_group_id " +
            "  INNER JOIN pg_cycle pc ON pc.id = pcs.cycle_id " +
            "  INNER JOIN pg_remediation_plan prp ON pc.id = prp.cycle_id AND prp.status NOT IN (?1) " +
            "ON sf.id = pcg1.saved_filter_id " +
            "WHERE sf.name IS NOT NULL " +
            "AND sf.name != ?2 " +
            "AND sf.type = ?3", nativeQuery = true)
    List<SavedFilterRepositoryDto> findAllWithAdditionalInfoForAdmin(List<String> remediationPlanStatusToExclude, String excludeSavedFilterName, String savedFilterType);

    /**
     * Named-parameter version for one user. A row is kept when the user created the filter,
     * whatever its type, or when the filter has the given type and its id is in the supplied
     * scoped-id set, so the type test applies only to the scoped branch. The joins, row
     * multiplication and plan-status rule are the same as in the admin query, and results still
     * need grouping by savedFilterId.
     */
    @Query(value = "SELECT sf.id as savedFilterId, " +
            "sf.name as savedFilterName, " +
            "sf.description as savedFilterDescription, " +
            "sf.filter as savedFilterFilter, " +
            "sf.type as savedFilterType, " +
            "sf.for_patching as savedFilterForPatching, " +
            "sf.status as savedFilterStatus, " +
            "a.id as savedFilterCreatorId, " +
            "a.username as savedFilterCreatorUsername, " +
            "a.firstname as savedFilterCreatorFirstName, " +
            "a.lastname as savedFilterCreatorLastName, " +
            "a1.id as savedFilterUpdaterId, " +
            "a1.username as savedFilterUpdaterUsername, " +
            "a1.firstname as savedFilterUpdaterFirstName, " +
            "a1.lastname as savedFilterUpdaterLastName, " +
            "asf.appuser_id as scopedAppUserId, " +
            "lgsf.ldap_group_id as ldapAppUserGroupId, " +
            "pcg.id as savedFilterComputerGroupId, " +
            "prp.id as remediationPlanId, " +
            "prp.name as remediationPlanName, " +
            "prp.created_by_id as remediationPlanCreatorId " +
            "FROM saved_filters sf " +
            "INNER JOIN appuser a " +
            "ON sf.creator_id = a.id " +
            "LEFT JOIN appuser a1 " +
            "ON sf.updated_by_id = a1.id " +
            "LEFT JOIN appuser_saved_filters asf " +
            "ON sf.id = asf.saved_filter_id " +
            "LEFT JOIN ldap_group_saved_filters lgsf " +
            "ON sf.id = lgsf.saved_filter_id " +
            "LEFT JOIN pg_computer_group pcg " +
            "ON sf.id = pcg.saved_filter_id " +
            "LEFT JOIN pg_computer_group pcg1 " +
            "  INNER JOIN pg_cycle_step pcs ON pcg1.id = pcs.computer_group_id " +
            "  INNER JOIN pg_cycle pc ON pc.id = pcs.cycle_id " +
            "  INNER JOIN pg_remediation_plan prp ON pc.id = prp.cycle_id AND prp.status NOT IN (:remediationPlanStatuses) " +
            "ON sf.id = pcg1.saved_filter_id " +
            "WHERE sf.name IS NOT NULL " +
            "AND sf.name != :excludeSavedFilterName " +
            "AND (sf.creator_id = :appUserId OR (sf.type = :savedFilterType AND sf.id IN (:userScopedSavedFilterIds)))", nativeQuery = true)
    List<SavedFilterRepositoryDto> findAllWithAdditionalInfoForUser(
           @Param("remediationPlanStatuses") List<String> remediationPlanStatusToExclude,
           @Param("excludeSavedFilterName") String excludeSavedFilterName,
           @Param("savedFilterType") String savedFilterType,
           @Param("appUserId") Long appUserId,
           @Param("userScopedSavedFilterIds") Set<Long> userScopedSavedFilterIds
    );
}
