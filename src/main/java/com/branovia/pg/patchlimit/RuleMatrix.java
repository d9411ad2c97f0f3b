/*
 * Builds a two-way index between computer update statuses and the valid patch filters of
 * limitation rules, so callers can ask whether a status is matched by more than one filter. add
 * fills both maps. removeBy and overlap both remove filter ids from the status lists, so the order
 * of calls changes later answers.
 */
package com.branovia.pg.patchlimit;

import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class RuleMatrix {
    /**
     * Per status, the ids of the filters that matched it; a filter id is added once per rule using
     * that filter, so the same id can repeat.
     */
    Map<ComputerUpdateStatus, List<Long>> statusToFiltersMap = new HashMap<>();
    /**
     * Keyed by (rule id, filter id), the statuses that the filter matched for that rule's
     * computers.
     */
    Map<Pair<Long, Long>, List<ComputerUpdateStatus>> ruleToStatusesMap = new HashMap<>();

    public RuleMatrix add(
            Collection<PatchLimitationRule> rules,
            Function<PatchLimitationRule, Collection<PgComputer>> getComputersFunc,
            BiFunction<PatchFilter, Collection<PgComputer>, List<ComputerUpdateStatus>> getStatusesFunc
    ) {
        for (PatchLimitationRule rule : rules) {
            for (PatchFilter filter : rule.getPatchFilters()) {
                if (filter.isValid()) {
                    for (ComputerUpdateStatus status : getStatusesFunc.apply(filter, getComputersFunc.apply(rule))) {
                        statusToFiltersMap
                                .computeIfAbsent(status, k -> new LinkedList<>())
                                .add(filter.getId());
                        ruleToStatusesMap
                                .computeIfAbsent(new Pair<>(rule.getId(), filter.getId()), k -> new LinkedList<>())
                                .add(status);
                    }
                }
            }
        }
        return this;
    }

    public RuleMatrix removeBy(Pair<Long, Long> ruleAndFilter) {
        // Drops the pair's entry and, for each of its statuses, removes one occurrence of the
        // filter id from that status's list.
        ruleToStatusesMap.remove(ruleAndFilter).forEach(
                cus -> statusToFiltersMap.get(cus).remove(ruleAndFilter.getSec()));
        return this;
    }

    public boolean overlap(ComputerUpdateStatus cus, PatchFilter filter) {
        List<Long> filterIds = statusToFiltersMap.get(cus);
        if (filterIds == null) {
            return false;
        }
        // remove(Object) on the boxed id changes the stored list: with filters [5, 7] for a
        // status, overlap with filter 5 leaves [7] and returns true.
        filterIds.remove(filter.getId());
        return !filterIds.isEmpty();
    }

    public List<ComputerUpdateStatus> getBy(Pair<Long, Long> ruleAndFilter) {
        return ruleToStatusesMap.get(ruleAndFilter);
    }
}
