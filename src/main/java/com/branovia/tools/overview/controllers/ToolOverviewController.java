/*
 * Serves the tools overview over HTTP. One GET returns a page of endpoint tool states that match a
 * JSON query, and another GET turns per-tool state counts into a downloadable CSV. Both paths go
 * through constructPageDtoForRequestWithQuery, which fills in a default sort, rewrites the query
 * through PolicyAndToolsQueryByProductType, searches EndpointToolStateService and converts each
 * entity with ServerToolConverter. The CSV path then passes the sorted counts and a timestamp to
 * ToolOverviewReportHelper, which writes the report body to the response writer.
 */
package com.branovia.tools.overview.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.dtos.PageDto;
import com.branovia.model.shared.LogLevel;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.tools.overview.dtos.EndpointToolDto;
import com.branovia.tools.overview.dtos.ToolStateCount;
import com.branovia.tools.overview.entities.EndpointToolState;
import com.branovia.tools.overview.helpers.ServerToolConverter;
import com.branovia.tools.overview.services.EndpointToolStateService;
import com.branovia.utils.PolicyAndToolsQueryByProductType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller exposing the tools overview and its CSV status report.
 */
@RestController
@RequestMapping(ToolOverviewController.BASE_URL)
public final class ToolOverviewController {


	public static final String BASE_URL = "/experimental/tools-overview";

	/**
	 * Applied whenever the incoming page request has no sort, so results come back ordered by
	 * serverId ascending.
	 */
	private static final String DEFAULT_SERVER_SORT = "serverId:asc";
	@Autowired
	private EndpointToolStateService endpointToolStateService;
	@Autowired
	private ToolOverviewReportHelper toolOverviewReportHelper;
	@Autowired
	private PageConverter pageConverter;
	@Autowired
	private ServerToolConverter serverToolConverter;
	
	@Autowired
	private JsonQueryConverter jsonQueryConverter;
	@Autowired
	private ObjectMapper objectMapper;
	@Autowired
	private LogService logService;

	@Autowired
	private AuthorizationService authorizationService;
	@Autowired
	private TimeService timeService;

	@Autowired
	private PolicyAndToolsQueryByProductType policyAndToolsQueryByProductType;

    /**
     * Returns the page unchanged with status 200; the query parameter defaults to the JSON object
     * "{}" when it is absent.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<PageDto<EndpointToolDto>> getEndpointsState(PageRequestDto pageRequest,
                                                           @RequestParam(defaultValue="{}", required=false) String query) {

		PageDto<EndpointToolDto> pageDto = constructPageDtoForRequestWithQuery(pageRequest, query);
        return new ResponseEntity<>(pageDto, HttpStatus.OK);
    }
	
	@RequestMapping(method = RequestMethod.GET, value = "/toolsStatusReport") 
    public void downloadReport(HttpServletResponse response,
			@RequestParam(defaultValue="{}", required=false) String query) {
		logService.auditByLoggedInUser("User requested to download tools status report");
		
		// Requests page 0 with size 0, grouped first by managementToolName and then by toolState;
		// only the grouped counts of the result are read below.
		PageRequestDto pageRequestDto = new PageRequestDto().setPage(0).setSize(0)
				.setGroupBy(Collections.singletonList("managementToolName,toolState"));
		
		PageDto<EndpointToolDto> pageDto = constructPageDtoForRequestWithQuery(pageRequestDto, query);
		List<ToolStateCount> toolsCount = new ArrayList<>();
		
		((Map) pageDto.getGroups().get("managementToolName")).forEach((BiConsumer<String, Object>) (key, value) -> {
					// Each group value is a JSON object whose toolState child maps a state name to
					// a count, so a tool with 12 OK and 1 ERROR endpoints becomes the map {OK=12,
					// ERROR=1}.
					JsonNode toolState = ((ObjectNode) value).get("toolState");
					Map<String, Long> states = (Map<String, Long>) objectMapper.convertValue(toolState, Map.class);
					toolsCount.add(new ToolStateCount().setToolName(key).setToolState(states));
		});
		// sort by tool name
		toolsCount.sort(Comparator.comparing((ToolStateCount t)-> t.getToolName().toLowerCase()));
		
		response.setContentType("text/csv");
		
		// The timestamp is formatted once and used both in the file name and in the report's
		// "Created on" line, so the two always match, as in
		// tools_status_report-yyyy-MM-dd_HH-mm-ss.csv.
		SimpleDateFormat simpleDateFormat =   new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String creationDateTime = simpleDateFormat.format(timeService.readCurrentDate());
		String fileName = "tools_status_report-"+ creationDateTime+".csv";
		
		// Sent as an attachment, so the client saves the CSV under the timestamped name.
		response.addHeader("Content-Disposition", "attachment;filename=" + fileName);
		
		try(Writer writer = response.getWriter()){
			toolOverviewReportHelper.attachCsvReportToResponse(writer, toolsCount, creationDateTime);
		} catch (IOException e) {
			// A failure while getting or writing the response writer is logged against the
			// logged-in user and rethrown unchecked, because the handler declares no checked
			// exceptions.
			logService.log(LogLevel.ERROR, "Requested for tools states csv file failed", null,
					authorizationService.readLoggedInUser());
			throw new UncheckedIOException(e);
		}
	}

	
	/**
	 * Mutates the passed page request when it has no sort, then narrows the query on the
	 * managementToolName field before searching.
	 */
	private PageDto<EndpointToolDto> constructPageDtoForRequestWithQuery(PageRequestDto pageRequest, String query) {
		if (pageRequest.getSort() == null){
			pageRequest.setSort(DEFAULT_SERVER_SORT);
		}
		query = policyAndToolsQueryByProductType.changeQuery(query, "managementToolName", null).query;
		
		SearchResult<EndpointToolState> search = endpointToolStateService.search(jsonQueryConverter.toJsonQuery(pageRequest, query));
		// Wraps the search result in a PageDto, converting each EndpointToolState entity to an
		// EndpointToolDto.
		return pageConverter.toDto(search, (from) -> serverToolConverter.toDto(from));
	}

	


}
