/*
 * Builds the endpoint-oriented patch age report: the graph path ages each endpoint once, and the
 * insight path counts distinct endpoints for three insights. calcGraphData loads rows under the
 * request's severity, category, status and days filters, keeps the first row seen for each
 * endpoint id, and turns its creation time into whole days before now for getPatchAgeGraphDataDto.
 * calculateReportsInternal loads one grouped list and passes it to a helper for insight 8, 9 or
 * 10. Each helper counts distinct endpoint ids, asks isCritical whether their ratio to
 * totalComputers exceeds 10, and formats the templates at index id minus one.
 */
package com.branovia.pg.envinsights.reportcalc;

import com.branovia.core.time.services.TimeService;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.pg.envinsights.config.Insight;
import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.dtos.PatchesByAgeDto;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.endpoint.RequestFilterQuery;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EndpointsByOldestPatchAgeCalculation extends AbstractReportCalculation {

    @Autowired
    private TimeService timeService;

    public EndpointsByOldestPatchAgeCalculation() {
        setId(4);
    }

    @Override
    public ReportGraphDataDto calcGraphData(RequestFilterQuery filterQuery) {
        Date now = timeService.readCurrentDate();
        // Remembers endpoint ids already aged. Set.add returns false for a repeat, so only the
        // first row the repository returns for each endpoint reaches the histogram, and the
        // repository's row order decides which age is used.
        Set<Long> ids = new HashSet<>();
        // Age is the millisecond gap divided by DAY_MS with long division, which truncates, so a
        // gap of 2.5 × DAY_MS becomes 2.
        List<Integer> daysAgo =
                envInsightsRepository.getEndpointsByOldestPatchAge(filterQuery.getSeverity(), filterQuery.getCategory(),
                        filterQuery.getStatus(), filterQuery.getDaysAgo()).stream()
                        .filter(pba -> ids.add(pba.getId()))
                        .map(pba -> new Long((now.getTime() - pba.getCreationTime().getTime()) / DAY_MS).intValue())
                        .collect(Collectors.toList());
        return getPatchAgeGraphDataDto(daysAgo);
    }

    @Override
    public void calculateReportsInternal(Report report) {
        // Loaded once and shared by every insight case, so all three insights count from the same
        // rows.
        final List<PatchesByAgeDto> patchesByAge =
                envInsightsRepository.getEndpointsByOldestMissingPatchAgeGrouped(100);

        // Insights with any other id are left unchanged.
        for (Insight insight : report.getInsights())
            switch (insight.getId()) {
                case 8:
                    calcMissingSecurityOlderThen100days(patchesByAge, insight);
                    break;
                case 9:
                    calcMissingSecurityCriticalOlderThen100days(patchesByAge, insight);
                    break;
                case 10:
                    calcMissingOlderThen100days(patchesByAge, insight);
                    break;
                default:
            }
    }

    /**
     * Counts an endpoint when at least one of its rows is CRITICAL and in a security category. An
     * endpoint with several such rows still counts once.
     */
    private void calcMissingSecurityCriticalOlderThen100days(List<PatchesByAgeDto> patchesByAge, Insight insight) {
        Set<String> securityCats = reports.getSecurityCategoryFilter();
        long numComputers = countIds(patchesByAge.stream()
                .filter(pba -> UpdateSeverity.CRITICAL == pba.getSeverity() && securityCats.contains(pba.getCategory())));
        insight.setCritical(isCritical(numComputers, totalComputers, ratio -> ratio > 10));
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numComputers));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numComputers));
    }

    /**
     * Counts every distinct endpoint id in the list, with no severity or category filter.
     */
    private void calcMissingOlderThen100days(List<PatchesByAgeDto> patchesByAge, Insight insight) {
        long numComputers = countIds(patchesByAge.stream());
        insight.setCritical(isCritical(numComputers, totalComputers, ratio -> ratio > 10));
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numComputers));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numComputers));
    }

    /**
     * Any severity qualifies here, so this count is never smaller than the CRITICAL-only security
     * count.
     */
    private void calcMissingSecurityOlderThen100days(List<PatchesByAgeDto> patchesByAge, Insight insight) {
        Set<String> securityCats = reports.getSecurityCategoryFilter();
        long numComputers = countIds(patchesByAge.stream()
                .filter(pba -> securityCats.contains(pba.getCategory())));
        insight.setCritical(isCritical(numComputers, totalComputers, ratio -> ratio > 10));
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numComputers));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numComputers));
    }

    /**
     * distinct() collapses repeated ids, so five rows for two endpoints give 2, and an empty
     * stream gives 0.
     */
    private long countIds(Stream<PatchesByAgeDto> dtoStream) {
        return dtoStream
                .map(PatchesByAgeDto::getId)
                .distinct()
                .count();
    }
}
