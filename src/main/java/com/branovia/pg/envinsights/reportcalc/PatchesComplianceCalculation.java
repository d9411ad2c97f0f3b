/*
 * Builds the patch compliance report from rows that carry a severity, a category and an integer
 * compliance value. calcGraphData loads rows filtered by the request's severity and category and
 * passes them to getComplianceGraphDataDto. calculateReportsInternal loads all rows once. It fills
 * insight 3 with the count of critical security rows below full compliance, and insight 4 with the
 * row count and average compliance.
 */
package com.branovia.pg.envinsights.reportcalc;

import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.pg.envinsights.config.Insight;
import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.dtos.ComplianceDto;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.endpoint.RequestFilterQuery;

import java.util.Collection;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class PatchesComplianceCalculation extends AbstractReportCalculation {

    public PatchesComplianceCalculation() {
        setId(2);
    }

    @Override
    public ReportGraphDataDto calcGraphData(RequestFilterQuery filterQuery) {
        Collection<ComplianceDto> patchCompliance = envInsightsRepository.getPatchCompliance(
                filterQuery.getSeverity(), filterQuery.getCategory());
        return getComplianceGraphDataDto(patchCompliance);
    }

    @Override
    public void calculateReportsInternal(Report report) {
        Collection<ComplianceDto> patchCompliance = envInsightsRepository.getPatchCompliance(null, null);

        for (Insight insight : report.getInsights())
            switch (insight.getId()) {
                case 3:
                    calcSecurityCriticalMissing(patchCompliance, insight);
                    break;
                case 4:
                    calcAverageCompliance(patchCompliance, insight);
                    break;
                default:
            }
    }

    /**
     * A row counts when it is CRITICAL, in a security category and below 100; one such row is
     * enough to mark the insight critical.
     */
    private void calcSecurityCriticalMissing(Collection<ComplianceDto> patchCompliance, Insight insight) {
        Set<String> securityCats = reports.getSecurityCategoryFilter();
        long numMissingSecurity = patchCompliance.stream()
                .filter(pc -> pc.getSeverity() == UpdateSeverity.CRITICAL &&
                        securityCats.contains(pc.getCategory()))
                .filter(pc -> pc.getCompliance() < 100)
                .count();

        insight.setCritical(numMissingSecurity > 0);
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numMissingSecurity));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1], numMissingSecurity));
    }

    private void calcAverageCompliance(Collection<ComplianceDto> patchCompliance, Insight insight) {
        // The average is truncated, not rounded: 60, 75 and 80 average 71.67 and become 71. An
        // empty collection averages 0.0.
        int intAverage = (int) patchCompliance.stream()
                .mapToInt(ComplianceDto::getCompliance)
                .average().orElse(0.0);
        int numPatches = patchCompliance.size();
        // The numPatches check keeps an empty collection, whose average defaults to 0, from being
        // critical. Otherwise anything below 70 after truncation is critical, so 69.9 counts.
        insight.setCritical(numPatches > 0 && intAverage < 70);
        insight.setText(String.format(reports.getInsightTexts()[insight.getId() - 1], numPatches, intAverage));
        insight.setTableText(String.format(reports.getInsightTableTexts()[insight.getId() - 1],
                numPatches, intAverage));
    }
}
