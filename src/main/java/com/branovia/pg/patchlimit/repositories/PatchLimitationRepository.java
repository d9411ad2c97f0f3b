/*
 * Spring Data repository for patch limitation rules, whose derived method names select rules by
 * linked saved filters, by linked patch filters or by the enabled flag.
 */
package com.branovia.pg.patchlimit.repositories;

import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PatchLimitationRepository extends JpaRepository<PatchLimitationRule, Long> {
    List<PatchLimitationRule> findAllBySavedFiltersInAndEnabledTrue(Collection<SavedFilter> savedFilters);
    List<PatchLimitationRule> findByEnabledIsTrue();
    List<PatchLimitationRule> findAllByPatchFiltersIn(Collection<PatchFilter> patchFilters);
    
    /**
     * DISTINCT returns a rule once even when it is linked to several of the given saved filters.
     */
    @Query("SELECT DISTINCT p FROM PatchLimitationRule p JOIN p.savedFilters sf WHERE sf IN ?1")
    List<PatchLimitationRule> findBySavedFiltersIn(List<SavedFilter> savedFilters);
}
