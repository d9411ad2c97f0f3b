/*
 * Builds the patch-by-group report from rows that link an entity id to a group, with status,
 * severity, category and origin. calcGraphData filters by the request's severity, category, status
 * and vulnerability source, then delegates to getGroupsGraphDataDto. calculateReportsInternal
 * loads MISSING and INSTALLED rows once. Insight 5 counts missing entities reported by the
 * configured vulnerability parsers and names those parsers, insight 6 counts missing critical
 * security entities and their groups, and insight 7 counts everything loaded through calcAll.
 */
package com.branovia.pg.envinsights.reportcalc;

import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.pg.envinsights.config.Insight;
import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.dtos.EntityByGroupDto;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.endpoint.RequestFilterQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class PatchesByGroupsCalculation extends EntitiesByGroupsCalculation {

    public PatchesByGroupsCalculation() {
        setId(3);
    }

    @Override
    public ReportGraphDataDto calcGraphData(RequestFilterQuery filterQuery) {
        Collection<EntityByGroupDto> patchesByGroups =
                envInsightsRepository.getPatchesByGroups(filterQuery.getSeverity(), filterQuery.getCategory(),
                        filterQuery.getStatus(), filterQuery.getVulnerabilitySource());
        return getGroupsGraphDataDto(patchesByGroups);
    }

    @Override
    public void calculateReportsInternal(Report report) {
        // INSTALLED rows are loaded so that calcAll counts them; cases 5 and 6 narrow to MISSING
        // themselves.
        Collection<EntityByGroupDto> patchesByGroups =
                envInsightsRepository.getPatchesByGroups(null,
                        null, Arrays.asList(EndpointUpdateStatus.MISSING.name(), EndpointUpdateStatus.INSTALLED.name()),
                        null);

        for (Insight insight : report.getInsights())
            switch (insight.getId()) {
                case 5:
                    calcMissingByVulnParser(patchesByGroups, insight);
                    break;
                case 6:
                    calcSecurityCriticalMissing(patchesByGroups, insight);
                    break;
                case 7:
                    calcAll(patchesByGroups, insight);
                    break;
                default:
            }
    }

    private void calcMissingByVulnParser(Collection<EntityByGroupDto> patchesByGroups, Insight insight) {
        Set<String> vulnParserNames = reports.getVulnerabilityParserFilter();
        Set<String> affectedSourceNames = new HashSet<>();
        // The predicate records each matching origin name as a side effect, so the set fills only
        // while the stream runs. Because it runs before distinct(), a name is kept even when its
        // id was already counted.
        long numMissing = filterAndCountEntities(patchesByGroups, pc -> {
            boolean missing = EndpointUpdateStatus.MISSING == pc.getStatus() &&
                    (pc.getOriginType() == OriginType.VULNERABILITY_PARSER &&
                            vulnParserNames.contains(pc.getOriginName()));
            if (missing)
                affectedSourceNames.add(pc.getOriginName());
            return missing;
        });

        // Critical when more than 10 distinct ids are missing.
        insight.setCritical(numMissing > 10);
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numMissing));
        String readableList = createReadableList(affectedSourceNames);
        // When no parser matched, the table text falls back to a generic integration label instead
        // of an empty list. The name list precedes the count in the template arguments.
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1],
                readableList.isEmpty() ? "Vulnerability System integration" : readableList, numMissing));
    }

    /**
     * Joins names as prose: {A, B, C} gives "A, B and C", {A} gives "A" and an empty set gives "".
     * The order follows the set's iteration order.
     */
    private String createReadableList(Set<String> inputList) {
        StringBuilder readable = new StringBuilder();
        int size = inputList.size();
        int i = 0;
        for (String value : inputList) {
            i++;
            // The last name gets no separator, the one before it gets " and ", and all others get
            // ", ".
            readable.append(value).append(i == size ? "" : (i == size - 1 ? " and " : ", "));
        }
        return readable.toString();
    }

    private void calcSecurityCriticalMissing(Collection<EntityByGroupDto> patchesByGroups, Insight insight) {
        Set<String> securityCats = reports.getSecurityCategoryFilter();
        // Keeps MISSING rows that are CRITICAL and in a security category, then groups them so
        // both the distinct count and the number of affected groups can be reported.
        Map<String, Set<Long>> patchesAndGroups = filterAndGroupByEpGroup(patchesByGroups, pc ->
                EndpointUpdateStatus.MISSING == pc.getStatus() &&
                        (pc.getSeverity() == UpdateSeverity.CRITICAL &&
                                securityCats.contains(pc.getCategory())));
        long numMissing = calcTotalEps(patchesAndGroups);
        int numGroups = patchesAndGroups.keySet().size();

        // A single such entity makes the insight critical.
        insight.setCritical(numMissing > 0);
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numMissing, numGroups));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numMissing, numGroups));
    }
}
