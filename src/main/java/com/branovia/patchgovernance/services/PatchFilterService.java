/*
 * Contract for creating, updating, reading, searching and deleting PatchFilter entities, plus
 * lookups of their groups and patch limitation rules. create, update, read, both deletes and
 * validateAndUpdate declare PermissionException, while saveUnconditionally does not.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PatchFilterService {

    PatchFilter create(PatchFilter patchFilter) throws PermissionException;

    PatchFilter update(PatchFilter patchFilter) throws PermissionException;

    /**
     * Query-engine search that takes a JsonQuery and returns a SearchResult of filters.
     */
    SearchResult<PatchFilter> search(JsonQuery directQuery);

    /** returns list of pairs: filter name, list of matched groups for the filter */
    List<Pair<String, List<Long>>> getFilterNameToGroupIds(List<Long> patchFilterIds);

    PatchFilter read(Long patchFilterId) throws PermissionException;

    void delete(PatchFilter patchFilter) throws PermissionException;

    /**
     * Deletes by id; the other overload takes the entity itself.
     */
    void delete(Long id) throws PermissionException;

    PatchFilter validateAndUpdate(PatchFilter patchFilter, final boolean skipFiltersCount)
            throws PermissionException;

    /**
     * The result is keyed by filter, and each filter maps to its own collection of limitation
     * rules.
     */
    Map<PatchFilter, Collection<PatchLimitationRule>> getPatchLimitationRules(Collection<PatchFilter> patchFilters);

    CanManageEntity resolveCanManageEntityState(PatchFilter patchFilter);

    PatchFilter saveUnconditionally(PatchFilter patchFilter);
}
