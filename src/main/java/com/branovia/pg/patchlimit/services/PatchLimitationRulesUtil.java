/*
 * Finds the update ids that a patch limitation rule or a filter string selects, then picks out the
 * computer update statuses that refer to those updates. A filter string is converted into an
 * overall compliance query and sent to the updates service, and the returned ids form a set. A
 * rule adds ids only when it is enabled, and only through its valid patch filters. The updates
 * service must be injected through its setter before any lookup.
 */
package com.branovia.pg.patchlimit.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.pg.patchlimit.OverallComplianceConverter;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PatchLimitationRulesUtil {
    /**
     * Spring fills this once through the setter below; a lookup made before injection would
     * dereference null.
     */
    @SuppressWarnings({"CanBeFinal", "NotNullFieldNotInitialized"})
    @NotNull
    private UpdatesService updatesService;

    @Autowired
    public void setUpdatesService(@NotNull UpdatesService updatesService) {
        this.updatesService = updatesService;
    }

    @NotNull
    HashSet<Long> getUpdateIds(@NotNull List<PatchLimitationRule> rules ) {
        return rules.stream()
                .filter(PatchLimitationRule::getEnabled)
                .flatMap(rule -> rule.getPatchFilters().stream())
                .filter(PatchFilter::isValid)
                .map(PatchFilter::getFilters)
                .flatMap(filter -> getUpdateIds(filter).stream())
                .collect(Collectors.toCollection(HashSet::new));

    }

    @NotNull
    Stream<ComputerUpdateStatus> getUpdateStatusesForRuleAndComputers(@NotNull PatchLimitationRule rule, @NotNull Collection<PgComputer> computers) {
        // Reuses the rule pipeline on a one-element list, so a disabled rule yields an empty id
        // set and therefore an empty stream.
        final HashSet<Long> patchIds = getUpdateIds(Collections.singletonList(rule));
        return getComputerUpdateStatusStream(computers, patchIds);
    }

    @NotNull
    Stream<ComputerUpdateStatus> getUpdateStatusStreamForFilterAndComputers(@NotNull String filter,
                                                                            @NotNull Collection<PgComputer> computers) {
        HashSet<Long> patchIds = getUpdateIds(filter);
        return getComputerUpdateStatusStream(computers, patchIds);
    }

    @NotNull
    List<ComputerUpdateStatus> getUpdateStatusListForFilterAndComputers(@NotNull PatchFilter filter, @NotNull Collection<PgComputer> computers) {
        // Passes the patch filter's query text to the stream variant and collects the matching
        // statuses into a list.
        return getUpdateStatusStreamForFilterAndComputers(filter.getFilters(), computers).collect(Collectors.toList());
    }

    @NotNull
    Stream<ComputerUpdateStatus> getComputerUpdateStatusStream(@NotNull Collection<PgComputer> computers,
                                                               @NotNull HashSet<Long> patchIds) {
        // Keeps statuses whose update id is in the set. For example, ids {5, 9} keep the statuses
        // for updates 5 and 9 and drop a status with no update. The stream is lazy, so the
        // computers are read only when it is consumed.
        return computers.stream()
                .flatMap(computer -> computer.getUpdateStatuses().stream())
                .filter(cus -> {
                    final UpdatePatch update = cus.getUpdate();
                    return update != null && patchIds.contains(update.getId());});
    }

    @NotNull
    HashSet<Long> getUpdateIds(@NotNull String filter){
        // The filter text is rewritten into an overall compliance query before the search.
        final String overallComplianceQuery = new OverallComplianceConverter().convertQueryToOverallCompliance(filter);
        try {
            return new HashSet<>(updatesService.searchForIds(new JsonQuery(new Filter(overallComplianceQuery))));
        } catch (BranoviaException | JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
