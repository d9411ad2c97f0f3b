/*
 * Base for the insight calculations: subclasses set their id in the constructor and implement
 * calculateReportsInternal and calcGraphData. They share the repository, the Reports configuration
 * and static histogram and threshold helpers. A caller sets totalComputers first, then calls
 * calculateTexts, which runs the subclass calculation and logs rather than rethrows any exception.
 */
package com.branovia.pg.envinsights.reportcalc;

import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.config.Reports;
import com.branovia.pg.envinsights.dtos.ComplianceDto;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.repositories.EnvInsightsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractReportCalculation implements ReportCalculation {

    Logger log = LoggerFactory.getLogger(ReportCalculation.class);

    /**
     * Milliseconds in a day: 24 × 3,600,000 = 86,400,000.
     */
    protected static long DAY_MS = 24*3600000;

    @Autowired
    protected EnvInsightsRepository envInsightsRepository;

    @Autowired
    protected Reports reports;

    /**
     * Denominator for isCritical; while it is 0, isCritical returns false.
     */
    protected int totalComputers = 0;

    private int id;


    // Histogram of patch ages in 100-day bins; the list is expected oldest first
    protected static ReportGraphDataDto getPatchAgeGraphDataDto(List<Integer> daysAgo) {
        // An empty list yields a single 0–100 bin with a count of 0, so get is never called on an
        // empty list.
        if (daysAgo.isEmpty())
            return new ReportGraphDataDto()
                        .setBins(Arrays.asList(0, 100))
                        .setValues(Arrays.asList(0.0));

        // The last entry is the newest, so its age rounded down to a multiple of 100 is the first
        // edge. The edges reach past the oldest age by one closing edge. Example: [250, 130, 40]
        // gives startDay 0, numBins 250 / 100 + 2 = 4, edges 0, 100, 200, 300, and counts [1, 1,
        // 1].
        int newestCreatedAgo = daysAgo.get(daysAgo.size() - 1);
        int startDay = newestCreatedAgo / 100 * 100;
        int numBins = (daysAgo.get(0) - startDay) / 100 + 2;
        List<Object> bins = new LinkedList<>();
        for(int i = 0 ; i < numBins; i++) {
            bins.add(startDay + i * 100);
        }

        List<Double> values = new ArrayList<>();

        for (int i = 0; i < numBins - 1; i++) {
            values.add(0.0);
        }

        for (Integer patchDaysAgo : daysAgo) {
            int index = (patchDaysAgo - startDay) / 100;
            values.set(index, values.get(index) + 1);
        }

        return new ReportGraphDataDto()
                    .setBins(bins)
                    .setValues(values);
    }

    /**
     * Ten 10-point bins with edges 0 to 100. A compliance of 75 lands in bin 7; 0, which also
     * covers endpoints with no counts, lands in bin 0.
     */
    protected static ReportGraphDataDto getComplianceGraphDataDto(Collection<ComplianceDto> patchCompliance) {
        int numBins = 11;
        List<Object> bins = new LinkedList<>();
        for(int i = 0 ; i < numBins; i++) {
            bins.add(i * 10);
        }

        List<Double> values = new ArrayList<>();

        for (int i = 0; i < numBins - 1; i++) {
            values.add(0.0);
        }

        for (ComplianceDto patchDaysAgo : patchCompliance) {
            int index = (patchDaysAgo.getCompliance()) / 10;
            // 100% compliance belongs to the last bin
            if (index == 10)
                index--;
            values.set(index, values.get(index) + 1);
        }

        return new ReportGraphDataDto()
                    .setBins(bins)
                    .setValues(values);
    }

    // Tests the percentage of numItems out of totalItems against the threshold
    protected static boolean isCritical(long numItems, int totalItems, Predicate<Long> thresholdTest) {
        // Integer percentage, truncated: 3 of 40 gives 300 / 40 = 7. A zero total is never
        // critical, which avoids division by zero.
        return totalItems == 0 ? false : thresholdTest.test((numItems * 100) / totalItems);
    }

    @Override
    public int getId() {
        return id;
    }

    protected  void setId(int id) {
        this.id = id;
    }

    @Override
    public void calculateTexts(Report report) {
        try {
            // Any exception is logged with the report name and swallowed, so insights updated
            // before the failure keep their new values and the caller sees no error.
            calculateReportsInternal(report);
        } catch (Exception e) {
            log.error("Failed to calculate environment insight report: " + report.getReportName() , e);
        }
    }

    protected abstract void calculateReportsInternal(Report report);


    @Override
    public ReportCalculation setTotalComputers(long totalComputers) {
        // The cast keeps only the low 32 bits of the count.
        this.totalComputers = (int) totalComputers;
        return this;
    }

}
