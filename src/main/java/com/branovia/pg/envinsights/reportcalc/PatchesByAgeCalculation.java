/*
 * Builds the patch age report, where each returned row counts on its own and nothing is
 * deduplicated. calcGraphData converts every row's creation time into whole days before now and
 * passes the list to getPatchAgeGraphDataDto. calculateReportsInternal loads MISSING rows once,
 * then fills insight 1 with the security-category count and insight 2 with the total count.
 */
package com.branovia.pg.envinsights.reportcalc;

import com.branovia.core.time.services.TimeService;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.pg.envinsights.config.Insight;
import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.dtos.PatchesByAgeDto;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.endpoint.RequestFilterQuery;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PatchesByAgeCalculation extends AbstractReportCalculation {

    @Autowired
    private TimeService timeService;

    public PatchesByAgeCalculation() {
        setId(1);
    }

    @Override
    public ReportGraphDataDto calcGraphData(RequestFilterQuery filterQuery) {
        Date now = timeService.readCurrentDate();
        // Every row yields one age, truncated by long division by DAY_MS, so the list has exactly
        // as many entries as rows returned.
        List<Integer> daysAgo =
                envInsightsRepository.getPatchesByAge(filterQuery.getSeverity(), filterQuery.getCategory(),
                        filterQuery.getStatus(), filterQuery.getDaysAgo()).stream()
                        .map(pba -> new Long((now.getTime() - pba.getCreationTime().getTime()) / DAY_MS).intValue())
                        .collect(Collectors.toList());
        return getPatchAgeGraphDataDto(daysAgo);
    }

    @SuppressWarnings("squid:S3776")
    @Override
    public void calculateReportsInternal(Report report) {
        // Severity and category are passed as null and the status list holds only MISSING. The
        // argument 100 is passed straight to the repository.
        final List<PatchesByAgeDto> patchesByAge = envInsightsRepository.getPatchesByAge(null,
                null, Collections.singletonList(EndpointUpdateStatus.MISSING.name()), 100);

        // Only ids 1 and 2 are handled; other insights are left unchanged.
        for (Insight insight : report.getInsights())
            switch (insight.getId()) {
                case 1:
                    calcMissingSecurityOlderThen100days(patchesByAge, insight);
                    break;
                case 2:
                    calcMissingOlderThen100days(patchesByAge, insight);
                    break;
                default:
            }
    }

    /**
     * Critical from 100 rows upward: 99 is not critical, 100 is.
     */
    private void calcMissingOlderThen100days(List<PatchesByAgeDto> patchesByAge, Insight insight) {
        int numPatches = patchesByAge.size();
        insight.setCritical(numPatches >= 100);
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numPatches));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numPatches));
    }

    /**
     * Counts rows, not distinct patches, whose category is in the security filter. Critical needs
     * more than 10, so 10 is not critical and 11 is.
     */
    private void calcMissingSecurityOlderThen100days(List<PatchesByAgeDto> patchesByAge, Insight insight) {
        Set<String> securityCats = reports.getSecurityCategoryFilter();
        long numPatches = patchesByAge.stream()
                .filter(pba -> securityCats.contains(pba.getCategory()))
                .count();
        insight.setCritical(numPatches > 10);
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numPatches));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numPatches));
    }
}
