/*
 * Computes per-endpoint patch compliance insights and the compliance histogram. The repository
 * returns ComplianceDto rows, possibly several per endpoint, and filterAndReduce merges them into
 * one per endpoint id with summed counts. calculateReportsInternal sends insight ids 11 to 14 to
 * calculations that count endpoints below a compliance threshold and set each Insight's critical
 * flag, text and table text. calcGraphData feeds the merged rows to getComplianceGraphDataDto.
 * Criticality is a share of totalComputers, so setTotalComputers must come before calculateTexts.
 */
package com.branovia.pg.envinsights.reportcalc;

import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.pg.envinsights.config.Insight;
import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.dtos.ComplianceDto;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.endpoint.RequestFilterQuery;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class EndpointComplianceCalculation extends AbstractReportCalculation {

    public EndpointComplianceCalculation() {
        this.setId(5);
    }


    @Override
    public ReportGraphDataDto calcGraphData(RequestFilterQuery filterQuery) {
        // Severity and category from the request narrow the rows at the repository; no further row
        // filter is applied before merging per endpoint.
        Collection<ComplianceDto> rawCompliance = envInsightsRepository.getEndpointCompliance(filterQuery.getSeverity(),
                                                                    filterQuery.getCategory());
        Collection<ComplianceDto> endpointCompliance = filterAndReduce(rawCompliance, c -> true).collect(Collectors.toList());

        return getComplianceGraphDataDto(endpointCompliance);
    }


    @Override
    public void calculateReportsInternal(Report report) {
        // Passes null for severity and category, so each insight applies its own row filter in
        // memory.
        Collection<ComplianceDto> endpointCompliance = envInsightsRepository.getEndpointCompliance(null, null);

        // Ids outside 11 to 14 are ignored, leaving those insights untouched.
        for (Insight insight : report.getInsights()) {
            switch (insight.getId()) {
                case 11:
                    calcSecurity(endpointCompliance, insight);
                    break;
                case 12:
                    calcSecurityCritical(endpointCompliance, insight);
                    break;
                case 13:
                    calcAll(endpointCompliance, insight);
                    break;
                case 14:
                    calcAverageCompliance(endpointCompliance, insight);
                    break;
                default:
                    break;
            }
        }
    }



    private void calcAll(Collection<ComplianceDto> computerCompliance, Insight insight) {
        // Counts endpoints under 70% over all their rows; critical when they exceed 20% of
        // totalComputers. The texts are taken at index id - 1, so insight 13 uses entry 12.
        long numNonCompliant = filterAndReduce(computerCompliance,
                                    c -> true)
                                    .filter(pc -> pc.getCompliance() < 70).count();
        insight.setCritical(isCritical(numNonCompliant, totalComputers, r -> r > 20));
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numNonCompliant));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numNonCompliant));
  }


    private void calcSecurity(Collection<ComplianceDto> computerCompliance, Insight insight) {
        Set<String> securityCats = reports.getSecurityCategoryFilter();
        // Only rows in the configured security categories count toward each endpoint. Endpoints
        // under 80% are counted, and the insight is critical above 10% of totalComputers.
        long numNonCompliant = filterAndReduce(computerCompliance,
                                            pc -> securityCats.contains(pc.getCategory()))
                                            .filter(pc -> pc.getCompliance() < 80).count();
        insight.setCritical(isCritical(numNonCompliant, totalComputers, r -> r > 10));
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numNonCompliant));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numNonCompliant));
    }

    private void calcSecurityCritical(Collection<ComplianceDto> computerCompliance, Insight insight) {
        Set<String> securityCats = reports.getSecurityCategoryFilter();
        // Narrowest test: only critical-severity rows in security categories, a 90% bar, and
        // critical above 5% of totalComputers. Endpoints with no such rows are left out.
        long numNonCompliant = filterAndReduce(computerCompliance,
                pc -> UpdateSeverity.CRITICAL == pc.getSeverity() && securityCats.contains(pc.getCategory()))
                .filter(pc -> pc.getCompliance() < 90).count();
        insight.setCritical(isCritical(numNonCompliant, totalComputers, r -> r > 5));
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numNonCompliant));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numNonCompliant));
    }


    private void calcAverageCompliance(Collection<ComplianceDto> computerCompliance, Insight insight) {

        List<ComplianceDto> patchStatuses =  filterAndReduce(computerCompliance, c -> true).collect(Collectors.toList());
        // Averages the truncated per-endpoint percentages and truncates again: 60, 70 and 75 give
        // 68.33, reported as 68 and critical. No endpoints gives 0 and is not critical.
        double average = patchStatuses.stream().mapToInt(ComplianceDto::getCompliance).average().orElse(0.0);
        int intAverage = (int) average;
        int numComputers = patchStatuses.size();

        insight.setCritical(numComputers > 0 &&  intAverage < 70);
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numComputers, intAverage));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1],  numComputers, intAverage));
    }

    // Merges the entries of each endpoint into one with summed installed and missing counts
    private Stream<ComplianceDto> filterAndReduce(Collection<ComplianceDto> computerCompliance,
                                                  Predicate<ComplianceDto> filter) {
        // The filter runs before grouping, so an endpoint with no matching rows is dropped, not
        // counted as 0%. Each group reduces into a fresh ComplianceDto that is changed in place
        // and carries only the summed counts. Example: rows of 3 installed/1 missing and 1
        // installed/5 missing give 4/6, or 40%.
        return computerCompliance
                            .stream().filter(filter)
                            .collect(Collectors.groupingBy(ComplianceDto::getId))
                            .values()
                            .stream()
                            .map(complianceDtos -> complianceDtos
                                                            .stream()
                                                            .reduce(new ComplianceDto(), (c1, c2) -> {
                                                                        return c1.setInstalledCnt(c1.getInstalledCnt() + c2.getInstalledCnt())
                                                                                .setMissingCnt(c1.getMissingCnt() + c2.getMissingCnt());})
                            );
    }

}
