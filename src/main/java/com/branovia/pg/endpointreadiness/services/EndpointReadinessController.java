/*
 * REST endpoints for the readiness report, readiness status, total ratios, on-demand readiness
 * tests, endpoint repositories and the OS list. Most handlers turn the request's JSON query into a
 * JsonQuery and pass it to the readiness service. The report, download, total and test handlers
 * also AND in COMPUTER_FILTER so that only managed or Windows computers are included. The report
 * and download handlers go through getEndpointReadinessSearchResult, which also supplies a default
 * sort. The status and repository handlers use the query as given.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.core.agents.services.BranoviaAgentFeatureSupportUtil;
import com.branovia.core.endpoints.dto.EndpointRepositoryDto;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.dtos.PageDto;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.services.SupportedOsForMgmt;
import com.branovia.pg.endpointreadiness.dtos.EndpointReadinessDto;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.reports.ReportUtil;
import com.branovia.reports.dto.EPReadinessReportDto;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.OsDto;
import com.branovia.rest.dtos.PageRequestDto;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/patch-governance/endpoint-readiness")
public final class EndpointReadinessController {

    /**
     * Applied only when the request gives no sort. The most recently tested come first.
     */
    private static final String DEFAULT_SORT = "lastTested:desc";

    /**
     * Matches computers that are managed or belong to the Windows family, whatever their
     * management state.
     */
    private static final String COMPUTER_FILTER = "{\"$or\":[{\"computerManagement\":\"MANAGED\"},{\"computerOsFamily\":\"WINDOWS\"}]}";

    @Autowired
    private PageConverter pageConverter;
    @Autowired
    private EndpointReadinessService readinessService;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;
    @Autowired
    private BranoviaAgentFeatureSupportUtil branoviaAgentFeatureSupportUtil;

    @Autowired
    private ReportUtil reportUtil;

    @Autowired
    private EndpointServerService endpointServerService;

    @PersistenceContext
    private EntityManager em;

    /**
     * Uses the same filtered and sorted query as the report page, but builds a report file from it
     * and sends it to the client as a zip written to the response.
     */
    @RequestMapping(value = "report/download", method = RequestMethod.GET)
    public void downloadReport(HttpServletResponse response,
                               PageRequestDto pageRequest,
                               @RequestParam(defaultValue = "{}", required = false) String query) throws IOException {
        JsonQuery jsonQuery = getEndpointReadinessSearchResult(pageRequest, query);
        List<EPReadinessReportDto> reportForDownload = readinessService.getReportForDownload(jsonQuery);
        File report = reportUtil.createEPReadinessReport(reportForDownload);
        reportUtil.sendReportZip(report, response);
    }

    /**
     * The extended flag is passed through to the service unchanged.
     */
    @RequestMapping(value = "report", method = RequestMethod.GET)
    public PageDto<EndpointReadinessDto> read(PageRequestDto pageRequest,
                                              @RequestParam(defaultValue = "{}", required = false) String query,
                                              @RequestParam(defaultValue = "false", required = false) boolean extended) {
        JsonQuery jsonQuery = getEndpointReadinessSearchResult( pageRequest, query);
        return readinessService.getReport(jsonQuery, extended);
    }

    @RequestMapping(value = "status", method = RequestMethod.GET)
    public List<EndpointReadinessDto> readStatusForEndpointReadiness(@RequestParam(defaultValue = "{}", required = false) String query) {
        // Status uses the raw filter, with no paging, no default sort and no COMPUTER_FILTER.
        JsonQuery jsonQuery = new JsonQuery(new Filter(query));
        return readinessService.getEndpointReadinessStatus(jsonQuery);
    }

    @RequestMapping(value = "total", method = RequestMethod.GET)
    public Map<String, Float> totalRatio(@RequestParam(defaultValue = "{}", required = false) String query) {
        Filter qryFiler = new Filter(query);
        qryFiler.addSubQueries(COMPUTER_FILTER);
        // Index 0 holds the total ratio and index 1 the effective ratio. The TreeMap returns the
        // two keys in alphabetical order, with effectiveRatioPerCent first.
        float[] totalReadinessRatio = readinessService.calculateTotalReadinessRatio(qryFiler);

        return new TreeMap<String, Float>() {{
            put("totalRatioPerCent", totalReadinessRatio[0]);
            put("effectiveRatioPerCent", totalReadinessRatio[1]);
        }};
    }

    @RequestMapping(value = "actions/get-readiness", method = RequestMethod.GET)
    public Map<String, String> getReadinessFromEndpoint(@RequestParam(defaultValue = "{}", required = false) String query) {
        Filter qryFiler = new Filter(query);
        qryFiler.addSubQueries(COMPUTER_FILTER);
        JsonQuery jsonQuery = new JsonQuery(qryFiler);

        // Readiness polling is started first and the automation task second, both with the same
        // filtered query. The reply is sent right away, before any endpoint answers.
        readinessService.initiateReadinessPollingNow(jsonQuery);
        readinessService.initiateReadinessAutomationTask(jsonQuery);
        TreeMap<String, String> message = new TreeMap<>();
        message.put("message", "Readiness tests were sent to endpoints. The results will be reflected shortly");
        return message;
    }


    @GetMapping("endpoint/repository")
    public List<EndpointRepositoryDto> getEndpointRepository(PageRequestDto pageRequest,
                                                             @RequestParam(defaultValue = "{}", required = false) String query) throws PermissionException {

        // The page request and query are converted without a default sort or COMPUTER_FILTER.
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        return readinessService.getRepositories(jsonQuery);
    }

    @RequestMapping(value = "os", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public List<OsDto> osList() {
        // Each supported root OS is expanded to its whole hierarchy, sorted within that root. Only
        // leaves (OS names without children) that report themselves as supported are kept.
        LinkedList<OsDto> supportedOs = Stream.of(SupportedOsForMgmt.values())
                .map(SupportedOsForMgmt::getOsName)
                .flatMap(os -> os.getHierarchyToChildren().stream().sorted())
                .filter(os -> os.getChildren().isEmpty())
                .filter(OsName::isSupported)
                .map(osName -> new OsDto().setName(osName.name()).setDisplayName(osName.getName()))
                .collect(Collectors.toCollection(LinkedList::new));
        // ALL_WINDOWS is put at index 0, ahead of every individual OS. It is added here because
        // the leaf filter above does not let it through.
        supportedOs.add(0, new OsDto().setName(OsName.ALL_WINDOWS.name()).setDisplayName(OsName.ALL_WINDOWS.getName()));
        return supportedOs;
    }

    private JsonQuery getEndpointReadinessSearchResult(PageRequestDto pageRequest, String query) {
        // The default sort is written into the request object before conversion so that the
        // converter picks it up. A sort the client gave is kept.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_SORT);
        }
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        // The computer filter is added after conversion, so it joins whatever filter the client's
        // query built.
        jsonQuery.getFilter().addSubQueries(COMPUTER_FILTER);
        return jsonQuery;
    }
}
