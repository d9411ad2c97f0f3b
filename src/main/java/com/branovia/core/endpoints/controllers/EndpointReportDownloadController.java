package com.branovia.core.endpoints.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.endpoints.dtos.EndpointServerReportDto;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.reports.ReportUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class EndpointReportDownloadController {

    private static final Logger log = LoggerFactory.getLogger(EndpointReportDownloadController.class);

    private final EndpointServerReportDataService endpointServerReportDataService;
    private final ReportUtil reportUtil;
    private final HtmlReportBuilder htmlReportBuilder;

    @Autowired
    public EndpointReportDownloadController(EndpointServerReportDataService endpointServerReportDataService,
                                            ReportUtil reportUtil,
                                            HtmlReportBuilder htmlReportBuilder) {
        this.endpointServerReportDataService = endpointServerReportDataService;
        this.reportUtil = reportUtil;
        this.htmlReportBuilder = htmlReportBuilder;
    }

    /**
     * Serves requests to download CSV endpoint server report
     *
     * @param query user specified filter criteria string
     * @param response response object to which report file is written to
     */
    @PostMapping(value = "/epCsvDownload", produces = "text/csv")
    public void downloadCsvReport(@RequestParam String query, HttpServletResponse response) {
        // Any exception, including a malformed query, is logged here and rethrown, so the request
        // fails with an error status.
        try {
            Pair<List<String>, List<EndpointServerReportDto>> objects = getReportDataAsync(query);
            // The header list (left) and each DTO's values (right) must be in the same column
            // order, because rows are written without column names.
            File epReport = reportUtil.createReportFile(
                    new EndpointServerReportUtil().setHeader(objects.getLeft()),
                    objects.getRight()
            );
            reportUtil.sendReport(epReport, response);
        } catch (Exception e) {
            log.error("Error occurred while building CSV endpoint server report", e);
            throw new IllegalStateException("Error occurred while building CSV endpoint server report", e);
        }
    }

    /**
     * Returns the column headers on the left and one DTO per report row on the right, as produced
     * by the data service for the parsed query.
     */
    private Pair<List<String>, List<EndpointServerReportDto>> getReportDataAsync(String query)
            throws JsonProcessingException, InterruptedException, ExecutionException {
        JsonQuery jsonQuery = createJsonQuery(query);

        return endpointServerReportDataService.getReportData(jsonQuery);
    }

    /**
     * Serves requests to download HTML endpoint server report
     *
     * @param query user specified filter criteria string
     * @param title report title
     * @param response response object to which report file is written to
     */
    @PostMapping(value = "/epHtmlDownload", produces = "text/html")
    public void downloadHtmlReport(@RequestParam String query, @RequestParam String title,
                                   HttpServletResponse response) {
        try {
            Pair<List<String>, List<EndpointServerReportDto>> objects = getReportDataAsync(query);
            htmlReportBuilder.buildAndSendReport(objects.getLeft(), objects.getRight(), title, response);
        } catch (Exception e) {
            log.error("Error occurred while building HTML endpoint server report", e);
            throw new IllegalStateException("Error occurred while building HTML endpoint server report", e);
        }
    }

    /**
     * Create JsonQuery from input String query
     *
     * @param query user query as String
     * @return JsonQuery object
     * @throws JsonProcessingException if the query cannot be parsed
     */
    private JsonQuery createJsonQuery(String query) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        // The query must be a JSON object. Its "query", "subQuery" and "sort" keys are read as
        // strings, so a missing "query" key passes null to Filter.
        Map<String, String> qryObj = objectMapper.readValue(query, Map.class);

        Filter filter = new Filter(qryObj.get("query"), new String[0]);
        String subQuery = qryObj.get("subQuery");
        // A sub-query is added only when the "subQuery" key is present.
        if (subQuery != null) {
            filter.addSubQueries(subQuery);
        }
        JsonQuery jsonQuery = new JsonQuery(filter);
        // The "sort" value must itself be a string holding a JSON object. A nested object instead
        // of a string fails the String cast and ends up logged by the caller.
        setSort(jsonQuery, qryObj.get("sort"), objectMapper);

        return jsonQuery;
    }

    /**
     * Parse and add sort parameters into JsonQuery object
     *
     * @param jsonQuery JsonQuery object to which sort paramas are added
     * @param sort user sort param as String
     * @param objectMapper object mapper to read
     */
    private void setSort(JsonQuery jsonQuery, String sort, ObjectMapper objectMapper) {
        // A missing or blank sort adds no sort fields.
        if (StringUtils.isBlank(sort)) {
            return;
        }

        // Malformed sort JSON is silently ignored. A direction that is not a SortDirection
        // constant name makes valueOf throw IllegalArgumentException, which is not caught here.
        try {
            Map<String, String> sortObj = objectMapper.readValue(sort, Map.class);
            sortObj.entrySet().forEach(e -> jsonQuery.addSortField(e.getKey(), SortDirection.valueOf(e.getValue())));
        } catch (JsonProcessingException ignored) {
        }
    }
}
