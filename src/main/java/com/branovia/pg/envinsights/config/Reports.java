/*
 * Builds the fixed catalogue of six dashboard reports and their sixteen insights once at startup,
 * and exposes it together with the shared message templates and chart axis titles. Spring calls
 * init after it injects the two services and the days-ago list. init first fills the three static
 * filters that depend on live data (categories, vulnerability providers and days-ago buckets), and
 * only then runs the six create methods, which read those filters. Each report lists every allowed
 * value for each of its filters, while each insight narrows some filters to a subset. All
 * catalogue state is static, so every instance shares it and each init call overwrites it.
 */
package com.branovia.pg.envinsights.config;

import com.branovia.patchgovernance.dtos.VulnerabilityProviderDto;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.patchgovernance.services.VulnerabilitiesParsersService;
import com.branovia.utils.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Reports {
    /**
     * Report names, indexed by report id minus one: each create method looks up its name as
     * names[reportId - 1], and the same strings key reportToAxisTitles and the reports map.
     */
    private static final String[] names = new String[]{"patches by age", "patches compliance", "patches by groups",
            "endpoints by oldest missing patch", "endpoints compliance", "endpoints by groups"};
    /**
     * Two axis titles per report name. The first names the measured value and the second the
     * count; for example, "patches by age" maps to patch release age in days and the number of
     * patches.
     */
    public static final Map<String, Pair<String, String>> reportToAxisTitles = new HashMap<String, Pair<String, String>>() {{
        put(names[0], new Pair<>("Patch Release Date (days ago)", "Number of Patches"));
        put(names[1], new Pair<>("Patches Compliance (%)", "Number of Patches"));
        put(names[2], new Pair<>("Endpoint Groups", "Number of Patches"));
        put(names[3], new Pair<>("Oldest patch release date (days ago)", "Number of Endpoints"));
        put(names[4], new Pair<>("Endpoints Compliance (%)", "Number of Endpoints"));
        put(names[5], new Pair<>("Endpoint Groups", "Number of Endpoints"));
    }};

    /**
     * Maps report name to report and is filled by init. Because the keys are report names, a
     * report created with a duplicate name would replace the earlier one.
     */
    private static final Map<String, Report> reports = new HashMap<>();
    /**
     * Format templates for insight text, where entry i belongs to insight id i + 1 (insight 1 uses
     * entry 0, insight 16 uses entry 15). %d takes a number and %% prints a literal percent sign,
     * so "%d%%" formatted with 85 gives "85%".
     */
    private static final String[] insightTexts = new String[]{
            "%d missing security patches older than 100 days",
            "%d missing patches older than 100 days",
            "%d security critical patches are missing",
            "%d Patches managed by Northwind with average of %d%% patch compliance",
            "%d patches are missing based on the Vulnerability System integration",
            "%d security critical patches are missing on %d Endpoint Groups",
            "%d Patches managed by Northwind on %d Endpoint Groups",
            "%d endpoints are vulnerable to security patches older than 100 days",
            "%d endpoints are vulnerable to security critical patches older than 100 days",
            "%d endpoints are missing patches older than 100 days",
            "%d endpoints has less than 80%% security compliance",
            "%d endpoints has less than 90%% security critical compliance",
            "%d endpoints that are less than 70%% compliance percentage",
            "%d endpoints managed by Northwind with average of %d%% endpoints compliance",
            "%d endpoints are vulnerable for security critical patches in %d Endpoint Groups",
            "%d endpoints managed by Northwind in %d Endpoint Groups"
    };
     /**
      * Parallel to insightTexts by index and exposed through getInsightTableTexts. Entry 4 takes a
      * string before its count, so callers formatting it must pass their arguments in that order.
      */
     private static final String[] insightTableTexts = new String[]{
            "Found %d security patches that are missing for over 100 days",
            "Found %d patches that are missing for over 100 days",
            "Found %d security critical patches that are missing",
            "Northwind is managing %d patches with an average %d%% Compliance for a patch",
            "%s detected %d missing patches",
            "Found %d security critical patches  that are missing on %d Endpoint Groups",
            "Northwind is managing %d patches on %d Endpoint Groups",
            "Found %d endpoints that are having vulnerabilities older than 100 days",
            "Found %d endpoints that are having critical vulnerabilities older than 100 days",
            "Found %d endpoints that are having missing patches older than 100 days",
            "Found %d endpoints with less than 80%% security patches compliance",
            "Found %d endpoints with less than 90%% security critical patches compliance",
            "Found %d endpoints with less than 70%% patches compliance",
            "Northwind is managing %d endpoints with an average %d%% Compliance for an endpoint",
            "Found %d vulnerable endpoints with missing security critical patches in %d Endpoint Groups",
            "Northwind is managing %d endpoints on %d Endpoint Groups"
    };
    /**
     * Full value lists per filter name. A report's filters map pairs each filter name with all of
     * its allowed values, here both statuses and, below, all five severities.
     */
    private static final Pair<String, List<String>> statusFilter = new Pair<>("status",
            Arrays.asList(EndpointUpdateStatus.INSTALLED.name(), EndpointUpdateStatus.MISSING.name()));
    private static final Pair<String, List<String>> severityFilter = new Pair<>("severity",
            Arrays.asList(UpdateSeverity.UNSPECIFIED.name(), UpdateSeverity.LOW.name(), UpdateSeverity.MODERATE.name(),
                    UpdateSeverity.IMPORTANT.name(), UpdateSeverity.CRITICAL.name()));
    /**
     * Filled by init from the injected services and property, so they are null until init runs.
     * The create methods and getSecurityCategoryFilter therefore must run after it.
     */
    private static Pair<String, List<String>> categoryFilter;
    private static Pair<String, Set<String>> vulnerabilityParserFilter;
    private static Pair<String, List<Integer>> daysAgoFilter;
    /**
     * Single-value lists that insights use to narrow status to missing only and severity to
     * critical only.
     */
    private static final List<String> missingStatusFilter = Collections.singletonList(EndpointUpdateStatus.MISSING.name());
    private static final List<String> criticalSeverityFilter = Collections.singletonList(UpdateSeverity.CRITICAL.name());

    @Autowired
    private VulnerabilitiesParsersService vulnerabilitiesParsersService;
    @Autowired
    private UpdatesService updatesService;

    /**
     * Days-ago values read from the property dashboard.insight.patches.by.age.days.ago; init
     * publishes them as the daysAgo filter, which reports 1 and 4 use.
     */
    @Value("${dashboard.insight.patches.by.age.days.ago}")
    private List<Integer> daysAgoFilterValues;

    @PostConstruct
    public void init() {
        // These three assignments must come before any create call, because the report builders
        // read categoryFilter, vulnerabilityParserFilter and daysAgoFilter while they fill their
        // maps.
        categoryFilter = new Pair<>("category", updatesService.readCategories());
        // Provider names are collected into a HashSet, so a provider returned twice appears once
        // and the iteration order is not fixed.
        vulnerabilityParserFilter = new Pair<>("vulnerabilitySource", vulnerabilitiesParsersService.getVulnerabilityProviders().stream().map(VulnerabilityProviderDto::getProvider)
                .collect(Collectors.toCollection(HashSet::new)));
        daysAgoFilter = new Pair<>("daysAgo", daysAgoFilterValues);
        // Each report is stored under its own name. The map is static, so a second init call
        // replaces the same six entries rather than adding new ones.
        Report report = createPatchesByAgeReport();
        reports.put(report.getReportName(), report);
        report = createPatchesComplianceReport();
        reports.put(report.getReportName(), report);
        report =  createPatchesByGroupsReport();
        reports.put(report.getReportName(), report);
        report =  createEndpointsByOldestMissingPatchReport();
        reports.put(report.getReportName(), report);
        report = createEndpointComplianceReport();
        reports.put(report.getReportName(), report);
        report = createEndpointsByGroupsReport();
        reports.put(report.getReportName(), report);

    }

    /**
     * Returns the shared static array itself, so any change made by a caller is seen by every user
     * of this class.
     */
    public String[] getInsightTexts() {
        return insightTexts;
    }

    public String[] getInsightTableTexts() {
        return insightTableTexts;
    }

    /**
     * Returns the static map that init fills, not a copy, so it is empty before init.
     */
    public Map<String, Report> getReports() {
        return reports;
    }

    /**
     * Report 1 is a histogram over patch age with status, category, severity and daysAgo filters.
     * Insight 1 narrows it to missing patches in security categories; insight 2 narrows it to
     * missing patches of any category.
     */
    private Report createPatchesByAgeReport() {
        int reportId = 1;
        String reportName = names[reportId-1];
        Report missingUpdatesByAgeReport = new Report().setId(reportId)
                .setReportName(reportName)
                .setType("hist")
                .setFilters(new TreeMap<String, Object>() {{
                    put(statusFilter.getFirst(), statusFilter.getSec());
                    put(categoryFilter.getFirst(), categoryFilter.getSec());
                    put(severityFilter.getFirst(), severityFilter.getSec());
                    put(daysAgoFilter.getFirst(), daysAgoFilter.getSec());
                }})
                .setInsights(Arrays.asList(
                        new Insight().setId(1)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[0])
                                .setTableText(insightTexts[0])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    // The applied filters hold only the keys this insight narrows;
                                    // the filters it leaves out, here severity and daysAgo, keep
                                    // the report's full value lists.
                                    put(statusFilter.getFirst(), missingStatusFilter);
                                    put(categoryFilter.getFirst(), getSecurityCategoryFilter());
                                }})
                                .setCtaList(new int[]{1, 2}),
                        new Insight().setId(2)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[1])
                                .setTableText(insightTexts[1])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    put(statusFilter.getFirst(), missingStatusFilter);
                                }})
                                .setCtaList(new int[]{1, 3}))
                );

        return missingUpdatesByAgeReport;
    }

    /**
     * Report 2 is a histogram of patch compliance with only category and severity filters. Insight
     * 3 narrows it to critical severity in security categories; insight 4 sets no applied filters,
     * so that field stays null.
     */
    private Report createPatchesComplianceReport() {
        int reportId = 2;
        String reportName = names[reportId - 1];
        Report patchesComplianceReport= new Report().setId(reportId)
                .setReportName(reportName)
                .setType("hist")
                .setFilters(new TreeMap<String, Object>() {{
                    put(categoryFilter.getFirst(), categoryFilter.getSec());
                    put(severityFilter.getFirst(), severityFilter.getSec());
                }})
                .setInsights(Arrays.asList(
                        new Insight().setId(3)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[2])
                                .setTableText(insightTexts[2])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    // Critical severity combined with security categories. Status
                                    // is not narrowed here, unlike insights 6, 9 and 15, and this
                                    // report has no status filter at all.
                                    put(severityFilter.getFirst(), criticalSeverityFilter);
                                    put(categoryFilter.getFirst(), getSecurityCategoryFilter());
                                }})
                                .setCtaList(new int[]{1, 7}),
                        new Insight().setId(4)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[3])
                                .setTableText(insightTexts[3])
                                .setCtaList(new int[]{1, 5}))
                );

        return patchesComplianceReport;
    }

    /**
     * Report 3 is a bar chart by endpoint group and the only report with the vulnerabilitySource
     * filter. Insight 5 narrows it to missing patches from the known providers, insight 6 to
     * missing critical patches in security categories, and insight 7 has no applied filters.
     */
    private Report createPatchesByGroupsReport() {
        int reportId = 3;
        String reportName = names[reportId-1];
        Report patchesByGroupsReport = new Report().setId(reportId)
                .setReportName(reportName)
                .setType("bar")
                .setFilters(new TreeMap<String, Object>() {{
                    put(categoryFilter.getFirst(), categoryFilter.getSec());
                    put(severityFilter.getFirst(), severityFilter.getSec());
                    put(statusFilter.getFirst(), statusFilter.getSec());
                    put(vulnerabilityParserFilter.getFirst(), vulnerabilityParserFilter.getSec());
                }})
                .setInsights(Arrays.asList(
                        new Insight().setId(5)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[4])
                                .setTableText(insightTexts[4])
                                .setAppliedFilters( new TreeMap<String, Object>() {{
                                    put(statusFilter.getFirst(), missingStatusFilter);
                                    put(vulnerabilityParserFilter.getFirst(), getVulnerabilityParserFilter());
                                }})
                                .setCtaList(new int[] {1, 6}),
                        new Insight().setId(6)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[5])
                                .setTableText(insightTexts[5])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    put(statusFilter.getFirst(), missingStatusFilter);
                                    put(severityFilter.getFirst(), criticalSeverityFilter);
                                    put(categoryFilter.getFirst(), getSecurityCategoryFilter());
                                }})
                                .setCtaList(new int[] {1, 7}),
                        new Insight().setId(7)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[6])
                                .setTableText(insightTexts[6])
                                .setCtaList(new int[]{8})
                ));

        return patchesByGroupsReport;
    }

    /**
     * Report 4 is a histogram of endpoints by the age of their oldest missing patch, with the same
     * four filters as report 1. Insights 8 to 10 all restrict status to missing: 8 adds security
     * categories, 9 adds critical severity on top of that, and 10 keeps every category.
     */
    private Report createEndpointsByOldestMissingPatchReport() {
        int reportId = 4;
        String reportName = names[reportId - 1];
        Report endpointsByOldestMissingPatchReport= new Report().setId(reportId)
                .setReportName(reportName)
                .setType("hist")
                .setFilters(new TreeMap<String, Object>() {{
                    put(categoryFilter.getFirst(), categoryFilter.getSec());
                    put(severityFilter.getFirst(), severityFilter.getSec());
                    put(statusFilter.getFirst(), statusFilter.getSec());
                    put(daysAgoFilter.getFirst(), daysAgoFilter.getSec());
                }})
                .setInsights(Arrays.asList(
                        new Insight().setId(8)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[7])
                                .setTableText(insightTexts[7])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    put(categoryFilter.getFirst(), getSecurityCategoryFilter());
                                    put(statusFilter.getFirst(), missingStatusFilter);
                                }})
                                .setCtaList(new int[]{1, 2}),
                        new Insight().setId(9)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[8])
                                .setTableText(insightTexts[8])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    put(severityFilter.getFirst(), criticalSeverityFilter);
                                    put(categoryFilter.getFirst(), getSecurityCategoryFilter());
                                    put(statusFilter.getFirst(), missingStatusFilter);
                                }})
                                .setCtaList(new int[]{1, 4}),
                        new Insight().setId(10)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[9])
                                .setTableText(insightTexts[9])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    put(statusFilter.getFirst(), missingStatusFilter);
                                }})
                                .setCtaList(new int[]{1, 3})
                ));

        return endpointsByOldestMissingPatchReport;
    }

    /**
     * Report 5 is an endpoint compliance histogram with category and severity filters. Insight 11
     * narrows it to security categories and 12 to critical severity in security categories; 13 and
     * 14 apply no filters, and 14 leaves tableText unset.
     */
    private Report createEndpointComplianceReport() {
        int reportId = 5;
        String reportName = names[reportId - 1];
        Report endpointComplianceReport = new Report().setId(reportId)
                .setReportName(reportName)
                .setType("hist")
                .setFilters(new TreeMap<String, Object>() {{
                    put(categoryFilter.getFirst(), categoryFilter.getSec());
                    put(severityFilter.getFirst(), severityFilter.getSec());
                }})
                .setInsights(Arrays.asList(
                        new Insight().setId(11)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[10])
                                .setTableText(insightTexts[10])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    put(categoryFilter.getFirst(), getSecurityCategoryFilter());
                                }})
                                .setCtaList(new int[]{1, 10}),
                        new Insight().setId(12)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[11])
                                .setTableText(insightTexts[11])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    put(severityFilter.getFirst(), criticalSeverityFilter);
                                    put(categoryFilter.getFirst(), getSecurityCategoryFilter());
                                }})
                                .setCtaList(new int[]{1, 11}),
                        new Insight().setId(13)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[12])
                                .setTableText(insightTexts[12])
                                .setCtaList(new int[]{1, 12}),
                        new Insight().setId(14)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[13])
                                .setCtaList(new int[]{1, 13})
                ));

        return endpointComplianceReport;
    }

    /**
     * Report 6 is a bar chart of endpoints by group with category, severity and status filters.
     * Insight 15 narrows it to missing critical patches in security categories, and insight 16
     * applies no filters.
     */
    private Report createEndpointsByGroupsReport() {
        int reportId = 6;
        String reportName = names[reportId - 1];
        Report endpointsByGroupsReport = new Report().setId(reportId)
                .setReportName(reportName)
                .setType("bar")
                .setFilters(new TreeMap<String, Object>() {{
                    put(categoryFilter.getFirst(), categoryFilter.getSec());
                    put(severityFilter.getFirst(), severityFilter.getSec());
                    put(statusFilter.getFirst(), statusFilter.getSec());
                }})
                .setInsights(Arrays.asList(
                        new Insight().setId(15)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[14])
                                .setTableText(insightTexts[14])
                                .setAppliedFilters(new TreeMap<String, Object>() {{
                                    put(statusFilter.getFirst(), missingStatusFilter);
                                    put(severityFilter.getFirst(), criticalSeverityFilter);
                                    put(categoryFilter.getFirst(), getSecurityCategoryFilter());
                                }})
                                .setCtaList(new int[]{1, 7}),
                        new Insight().setId(16)
                                .setReport(reportId)
                                .setReportName(reportName)
                                .setText(insightTexts[15])
                                .setTableText(insightTexts[15])
                                .setCtaList(new int[]{8})
                ));

        return endpointsByGroupsReport;
    }

    /**
     * Picks from the full category list each non-null name that contains "security" in any letter
     * case. For example, ["Security Updates", "Drivers", "Critical SECURITY fixes"] gives
     * {"Security Updates", "Critical SECURITY fixes"}, and the result is empty when no category
     * matches. Each call builds a new HashSet, and init must have set categoryFilter first.
     */
    public Set<String> getSecurityCategoryFilter() {
        return categoryFilter.getSec().stream().filter(
                cat -> cat != null && cat.toLowerCase().contains("security"))
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Returns the provider names collected by init, or fails before init because
     * vulnerabilityParserFilter is still null then.
     */
    public Set<String> getVulnerabilityParserFilter() {
        return vulnerabilityParserFilter.getSec();
    }
}
