/*
 * Exposes two read-only HTTP GET endpoints over smart-group usage, and both delegate to
 * SmartGroupUsedByService. The list endpoint returns, for each requested id, the rules, plans and
 * scopes that reference that group. The report endpoint turns the paging and query parameters into
 * a JsonQuery. It asks the service for report rows that already carry a usage summary, writes them
 * to a file through ReportUtil and streams that file into the response.
 */
package com.branovia.controllers;

import com.branovia.model.GroupStatus;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.reports.ReportUtil;
import com.branovia.reports.dto.SmartGroupReportDto;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.services.SmartGroupUsedByService;
import com.branovia.smartgroupusedby.dto.SmartGroupUsedBy;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/patch-governance/smart-group-used-by")
public class SmartGroupUsedByController {
    private final SmartGroupUsedByService service;
    private final JsonQueryConverter jsonQueryConverter;
    private final ReportUtil reportUtil;

    /**
     * Ids arrive as repeated or comma-separated sgIds parameters. ExecutionException and
     * InterruptedException from the service's parallel lookups are not caught here, so they
     * propagate out of the handler.
     */
    @GetMapping
    public List<SmartGroupUsedBy> getSmartGroupUsedByList(@RequestParam List<Long> sgIds)
            throws ExecutionException, InterruptedException {
        return service.getSmartGroupUsedBy(sgIds);
    }

    @GetMapping(value = "/report", produces = "text/csv")
    public void downloadReport(PageRequestDto pageRequest,
                                               @RequestParam(defaultValue = "{}", required = false) String query,
                                               @RequestParam(required = false) List<GroupStatus> endpointStatuses,
                                               HttpServletResponse response)
            throws IOException, ExecutionException, InterruptedException {
        JsonQuery jsonQuery;
        // The query string falls back to "{}" when absent, so conversion runs whenever Spring has
        // bound a page request; otherwise the query from JsonQuery.all() is used.
        if (query != null && pageRequest != null) {
            jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        } else {
            jsonQuery = JsonQuery.all();
        }

        // endpointStatuses is null when the parameter is omitted, and it is passed to the service
        // unchanged.
        List<SmartGroupReportDto> reportDtos = service.getReportDtos(jsonQuery, endpointStatuses);
        // The steps run in order: rows are built, then written to a file, and only then copied
        // into the response, so nothing is written to the response if the service call throws.
        File smartGroupsReportFile = reportUtil.createSmartGroupsReport(reportDtos);
        reportUtil.sendReport(smartGroupsReportFile, response);
    }

    /**
     * Constructor injection: Spring supplies the three collaborators, which are held in final
     * fields.
     */
    public SmartGroupUsedByController(final SmartGroupUsedByService service,
                                      final JsonQueryConverter jsonQueryConverter,
                                      final ReportUtil reportUtil) {
        this.service = service;
        this.jsonQueryConverter = jsonQueryConverter;
        this.reportUtil = reportUtil;
    }
}
