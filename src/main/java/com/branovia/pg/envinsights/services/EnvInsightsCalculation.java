/*
 * Serves environment-insight reports from the configured Reports set, handing each one to the
 * ReportCalculation whose id matches the report's id. calculateReports counts the relevant
 * computers once. It then fills in every report's texts in parallel on the shared fork-join pool,
 * with each task run for the user logged in on the calling thread. calculateReportData resolves
 * one report by name and returns its graph data for the given filters.
 */
package com.branovia.pg.envinsights.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.model.AppUser;
import com.branovia.patchgovernance.BranoviaForkJoinPool;
import com.branovia.pg.envinsights.config.Report;
import com.branovia.pg.envinsights.config.Reports;
import com.branovia.pg.envinsights.dtos.ReportGraphDataDto;
import com.branovia.pg.envinsights.endpoint.RequestReportQuery;
import com.branovia.pg.envinsights.reportcalc.ReportCalculation;
import com.branovia.pg.envinsights.repositories.EnvInsightsRepository;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EnvInsightsCalculation {
    @Autowired
    EnvInsightsRepository envInsightsRepository;

    @Autowired
    private Reports reports;

    private AuthorizationService authorizationService;
    private UserLoginTemplate loginTemplate;

    /**
     * Keyed by ReportCalculation id and looked up with Report ids; a report whose id has no entry
     * here makes the lookups below fail with a NullPointerException.
     */
    private Map<Integer, ReportCalculation> reportCalculations;

    @Autowired
    public void setReportCalculations(Set<ReportCalculation> calculations) {
        // Collectors.toMap throws IllegalStateException if two calculations share an id.
        this.reportCalculations = calculations.stream().collect(Collectors.toMap(ReportCalculation::getId, Function.identity()));
    }

    @Autowired
    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }
    @Autowired
    public void setLoginTemplate(UserLoginTemplate loginTemplate) {
        this.loginTemplate = loginTemplate;
    }

    @Transactional(readOnly = true)
    public Map<String, Report> calculateReports() {
        final long totalComputers = envInsightsRepository.countRelevantComputers();
        Map<String, Report> reports = this.reports.getReports();
        // Read once on the calling thread and handed to invokeSecured in every parallel task, so
        // each calculation runs for this user.
        AppUser appUser = authorizationService.readLoggedInUser();
        // join blocks until every report has been processed and rethrows a failure from any task,
        // so the map is returned only after all calculations finish.
        BranoviaForkJoinPool.INSTANCE.getForkJoinPool().submit(() ->
                this.reports.getReports().values().parallelStream().
                forEach(rp -> loginTemplate.invokeSecured(() -> {
                        // The computer count is taken once above and set on each calculation
                        // before calculateTexts runs.
                        reportCalculations.get(rp.getId()).setTotalComputers(totalComputers).
                                calculateTexts(rp);
                        return null;
                        }, appUser)
                )
        ).join();
        return reports;
    }

    @Transactional(readOnly = true)
    public ReportGraphDataDto calculateReportData(RequestReportQuery reportQuery) {
        // The lookup key is lower-cased and stripped of surrounding whitespace, so " Foo " and
        // "foo" find the same report.
        Report report = reports.getReports().get(StringUtils.strip(reportQuery.getReport().toLowerCase()));

        if (report == null) {
            throw new IllegalArgumentException("Report with name '" + reportQuery.getReport() +"' is not registered");
        }

        return reportCalculations.get(report.getId()).calcGraphData(reportQuery.getFilters());
    }

    public Map<String, Report> getReports() {
        return reports.getReports();
    }

}
