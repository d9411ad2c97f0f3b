package com.branovia.pg.envinsights.reportcalc;

import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.endpoint.RequestFilterQuery;

/**
 * The shown implementations fix their id in the constructor as 1 to 4, one per report.
 */
public interface ReportCalculation {
    int getId();

    /**
     * returns the data needed for the graphs
     *
     * @param filterQuery criteria used to filter the data
     */
    ReportGraphDataDto calcGraphData(RequestFilterQuery filterQuery);

    /**
     * fill the report insights
     *
     * @param report entity to be filled
     */
    void calculateTexts(Report report);

    /**
     * Total computer count that ratio-based insights compare their counts against.
     */
    ReportCalculation setTotalComputers(long totalComputers);
}
