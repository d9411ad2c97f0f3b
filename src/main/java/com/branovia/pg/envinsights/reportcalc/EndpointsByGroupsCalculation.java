/*
 * Builds endpoint-by-group insights and the group graph from EntityByGroupDto rows returned by
 * getComputersByGroups. calcGraphData forwards the request's severity, category and status filters
 * and passes the rows to getGroupsGraphDataDto. calculateReportsInternal loads missing and
 * installed rows, fills insight 15 itself and hands insight 16 to calcAll from the parent class.
 * Criticality is a share of totalComputers, which setTotalComputers must supply first.
 */
package com.branovia.pg.envinsights.reportcalc;

import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.pg.envinsights.config.Insight;
import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.dtos.EntityByGroupDto;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.endpoint.RequestFilterQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class EndpointsByGroupsCalculation extends EntitiesByGroupsCalculation {

    public EndpointsByGroupsCalculation() {
        this.setId(6);
    }


    @Override
    public ReportGraphDataDto calcGraphData(RequestFilterQuery filterQuery) {
        // All three request filters go to the repository; the rows are not filtered further here.
        Collection<EntityByGroupDto> computersByGroups = envInsightsRepository.getComputersByGroups(filterQuery.getSeverity(),
                                                                    filterQuery.getCategory(),
                                                                    filterQuery.getStatus());
        return getGroupsGraphDataDto(computersByGroups);
    }


    @Override
    public void calculateReportsInternal(Report report) {
        // Statuses are passed as the constants' names, limiting rows to MISSING and INSTALLED;
        // severity and category are left null.
        Collection<EntityByGroupDto> patchesByGroups = envInsightsRepository.getComputersByGroups(null, null,
                Arrays.asList(EndpointUpdateStatus.MISSING.name(), EndpointUpdateStatus.INSTALLED.name()));

        for (Insight insight : report.getInsights()) {
            switch (insight.getId()) {
                case 15:
                    calcSecurityCriticalMissing(patchesByGroups, insight);
                    break;
                case 16:
                    calcAll(patchesByGroups, insight);
                    break;
                default:
                    break;
            }
        }
    }

    private void calcSecurityCriticalMissing(Collection<EntityByGroupDto> entityByGroupDtos,
                                             Insight insight) {

        Set<String> securityCats = reports.getSecurityCategoryFilter();

        // Keeps only rows that are missing, critical-severity and in a security category, and
        // groups them as a map from String keys to sets of ids.
        Map<String, Set<Long>>  patchesAndGroups = filterAndGroupByEpGroup(entityByGroupDtos,
                pc -> EndpointUpdateStatus.MISSING == pc.getStatus() &&
                        UpdateSeverity.CRITICAL == pc.getSeverity() &&
                securityCats.contains(pc.getCategory()));


        // numMissing as a share of totalComputers drives criticality above 5%. The number of map
        // keys is the second format argument for both texts, taken at index id - 1.
        long numMissing = calcTotalEps(patchesAndGroups);
        int numGroups = patchesAndGroups.keySet().size();
        insight.setCritical(isCritical(numMissing, totalComputers, r -> r > 5));
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numMissing, numGroups));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numMissing, numGroups));

    }
}
