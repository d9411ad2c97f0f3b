/*
 * Shared helpers for calculations whose rows pair an entity id with a group name. Rows are
 * filtered, then grouped into a map from group name to a set of ids. Totals count distinct ids
 * across all groups, so an entity in several groups appears in each group's set but counts once
 * overall. getGroupsGraphDataDto reuses the same grouping to produce bins ordered by group size.
 */
package com.branovia.pg.envinsights.reportcalc;

import com.branovia.pg.envinsights.config.Insight;
import com.branovia.pg.envinsights.dtos.EntityByGroupDto;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class EntitiesByGroupsCalculation extends AbstractReportCalculation {

    /**
     * Counts all rows regardless of status or severity and never marks the insight critical. The
     * templates receive the entity count first, then the group count.
     */
    protected void calcAll(Collection<EntityByGroupDto> entityByGroupDtos,
                           Insight insight) {
        Map<String, Set<Long>> patchesAndGroups = filterAndGroupByEpGroup(entityByGroupDtos, pc -> true);
        long numMissing = calcTotalEps(patchesAndGroups);
        int numGroups = patchesAndGroups.keySet().size();

        insight.setCritical(false);
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numMissing, numGroups));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numMissing, numGroups));
    }

    /**
     * Example: {A:{1,2}, B:{2,3}} gives 3, not 4, because id 2 is counted once.
     */
    protected static long calcTotalEps(Map<String, Set<Long>> entitiesAndGroups) {
        return entitiesAndGroups.values().stream()
                .flatMap(Collection::stream)
                .distinct()
                .count();
    }

    /**
     * Collectors.toSet drops duplicate ids within a group. groupingBy throws NullPointerException
     * when a row's group name is null.
     */
    protected static Map<String, Set<Long>> filterAndGroupByEpGroup(Collection<EntityByGroupDto> patchesAndGroups,
                                                                    Predicate<EntityByGroupDto> filter) {
        return patchesAndGroups.stream()
                .filter(filter)
                .collect(Collectors.groupingBy(EntityByGroupDto::getGroupName,
                        Collectors.mapping(EntityByGroupDto::getId, Collectors.toSet())));
    }

    protected static long filterAndCountEntities(Collection<EntityByGroupDto> patchesAndGroups,
                                                 Predicate<EntityByGroupDto> filter) {
        return patchesAndGroups.stream()
                .filter(filter)
                .map(EntityByGroupDto::getId)
                .distinct()
                .count();
    }

    protected static ReportGraphDataDto getGroupsGraphDataDto(Collection<EntityByGroupDto> computersByGroups) {
        Map<String, Set<Long>> groupsAndEntities = filterAndGroupByEpGroup(computersByGroups, pc -> true);
        // Bins are group names, largest group first. Ties keep the map's iteration order, which
        // groupingBy does not specify.
        List<Object> bins = groupsAndEntities.entrySet().stream()
                .sorted((a, b) -> b.getValue().size() - a.getValue().size())
                .map(Map.Entry::getKey).collect(Collectors.toList());
        // values[i] is the size of the group named at bins[i], kept in the same order.
        List<Double> values =
                bins.stream().map(bin -> groupsAndEntities.get(bin).size()).map(Integer::doubleValue)
                        .collect(Collectors.toList());

        // With no rows, the graph still gets one blank bin with value 0.
        if(bins.isEmpty()) {
            bins = Collections.singletonList("");
            values = Collections.singletonList(0.0);
        }

        return new ReportGraphDataDto().setBins(bins).setValues(values);
    }
}
