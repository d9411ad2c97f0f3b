/*
 * Serves the REST endpoints for compliance exceptions: listing them either as a page or as a
 * point-in-time trend, adding and paging comments on one exception, un-ignoring exceptions by id,
 * and returning an exception's stored snapshot. The list endpoint branches on the trend interval.
 * A nonzero interval runs one count search per time bucket. Otherwise the page request and query
 * string become a single search, and its rows are converted with a tool name-to-id map that is
 * fetched once per request. Every entity-to-DTO step goes through ComplianceExceptionConverter.
 */
package com.branovia.management.compliance.exceptions.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.agents.services.ToolIdToToolNameConverter;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.localization.services.Messages;
import com.branovia.dtos.AccumulationDto;
import com.branovia.dtos.PageDto;
import com.branovia.management.compliance.exceptions.dtos.ComplianceExceptionCommentDto;
import com.branovia.management.compliance.exceptions.dtos.ComplianceExceptionDto;
import com.branovia.management.compliance.exceptions.dtos.snapshots.SnapshotDto;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionComment;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionCommentService;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.RestUtils;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.rest.dtos.TrendRequestDto;
import com.branovia.utils.PolicyAndToolsQueryByProductType;
import com.branovia.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/compliance/exceptions")
public final class ComplianceExceptionController {

	// Matches exceptions opened before the given time and not closed before it
	private static final String OPENED_UNTIL_QUERY_TEMPLATE = "{\"$and\":[{\"openDate\":{\"$lt\":%d}},{\"$or\":[{\"closeDate\":null},{\"closeDate\":{\"$gte\":%d}}]}]}";
	
	public static final String BASE_URL = "/experimental/compliance/exceptions";
	/**
	 * Sort strings are comma-separated "field:direction" pairs, so this orders by newest open date
	 * first and breaks ties by highest severity; it applies only when the caller gives no sort.
	 */
	public static final String DEFAULT_EXCEPTION_SORT = "openDate:desc,severity:desc";
	public static final String DEFAULT_COMMENT_SORT = "createDate";

	@Autowired private ComplianceExceptionService exceptionService;
	@Autowired private ComplianceExceptionCommentService commentService;
	@Autowired private RestUtils restUtils;
	@Autowired private ComplianceExceptionConverter converter;
	@Autowired private JsonQueryConverter jsonQueryConverter;
	@Autowired private ObjectMapper objectMapper;
	@Autowired private PageConverter pageConverter;
	@Autowired private ToolService toolService;
	@Autowired private ToolIdToToolNameConverter toolIdToToolNameConverter;
	@Autowired private PolicyAndToolsQueryByProductType policyAndToolsQueryByProductType;
	@Autowired private StringUtils stringUtils;

	/**
	 * The query parameter defaults to the empty JSON object "{}" when absent; in trend mode both
	 * the page request and the query are ignored.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<PageDto<ComplianceExceptionDto>> read(final PageRequestDto pageRequest,
			final TrendRequestDto trendRequest, @RequestParam(defaultValue = "{}", required = false) final String query)
			throws IOException {
		
		final PageDto<ComplianceExceptionDto> result;
		// Any nonzero interval switches to trend mode; only an interval of exactly 0 runs the
		// paged search.
		if (trendRequest.getIntervalMs() != 0) {
			result = getTrend(trendRequest);
		} else {
			// The default sort is written into the bound request object before it is turned into a
			// JsonQuery, so the search sees it.
			if (pageRequest.getSort() == null) {
				pageRequest.setSort(DEFAULT_EXCEPTION_SORT);
			}
			
			final SearchResult<ComplianceException> searchResult = exceptionService.search(jsonQueryConverter.toJsonQuery(pageRequest, query));
			// The map is fetched once and captured by the lambda, so every row of the page is
			// converted against the same snapshot of tool names.
			final Map<String, Long> toolNameToIdMapping = toolService.nameToIdMapping();
			result = pageConverter.toDto(searchResult, complianceException -> converter.toDto(complianceException, toolNameToIdMapping));
		}
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	/**
	 * Responds 201 with a Location header built from the new comment's id, and the created comment
	 * as the body.
	 */
	@RequestMapping(value = "/{exceptionId}/comments", method = RequestMethod.POST)
	public ResponseEntity<ComplianceExceptionCommentDto> createComment(@PathVariable final Long exceptionId, @RequestBody final ComplianceExceptionCommentDto comment) {
		final ComplianceExceptionComment commentEntity = commentService.create(exceptionId, comment.getMessage());
		final HttpHeaders headers = restUtils.createLocationHeader(commentEntity.getId());
		return new ResponseEntity<>(converter.toDto(commentEntity), headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/{exceptionId}/comments", method = RequestMethod.GET)
	public ResponseEntity<PageDto<ComplianceExceptionCommentDto>> readCommentsAll(@PathVariable final Long exceptionId, final PageRequestDto pageRequest) {
		if (pageRequest.getSort() == null) {
			pageRequest.setSort(DEFAULT_COMMENT_SORT);
		}
		
		// Comments are paged by exception id through a Spring Pageable derived from the request;
		// the default sort makes the oldest comments come first.
		final Page<ComplianceExceptionComment> resultPage = commentService.readPageByExceptionId(exceptionId, pageConverter.toPageable(pageRequest));
		// The method reference resolves to the comment overload of toDto, because the page holds
		// ComplianceExceptionComment entities.
		final PageDto<ComplianceExceptionCommentDto> pageDto = pageConverter.toDto(resultPage, converter::toDto);
		return new ResponseEntity<>(pageDto, HttpStatus.OK);
	}
	
	/**
	 * Spring splits a comma-separated path segment such as "4,9" into the array, which is then
	 * turned into longs before un-ignoring; the response has no body.
	 */
	@PatchMapping("/unignore/{ids}")
	public void unignore(@PathVariable final String[] ids) {
		exceptionService.unignore(stringUtils.toLong(ids));
	}

	@RequestMapping(value = "/{exceptionId}/snapshot", method = RequestMethod.GET)
	public ResponseEntity<SnapshotDto> readSnapshot(@PathVariable final Long exceptionId) throws IOException {
		// The snapshot is stored as a JSON string and parsed on each read, so malformed content
		// surfaces as an IOException from this endpoint.
		final String snapshotContent = exceptionService.readSnapshotByExceptionId(exceptionId);
		final SnapshotDto snapshotDto = objectMapper.readValue(snapshotContent, SnapshotDto.class);
		return new ResponseEntity<>(snapshotDto, HttpStatus.OK);
	}

	/**
	 * Builds one AccumulationDto per bucket. For example, start 1000, interval 500 and size 3 give
	 * ticks 1500, 2000 and 2500, and each tick holds the number of exceptions open at that moment.
	 */
	private PageDto<ComplianceExceptionDto> getTrend(final TrendRequestDto trendRequest) {
		// Only sizes from 1 to 20 are accepted, which caps the number of searches one request can
		// trigger at 20.
		if (trendRequest.getSize() > 20 || trendRequest.getSize() < 1) {
			throw new IllegalArgumentException(Messages.message("log_rest_trend_too_big"));
		} else {
			final List<AccumulationDto> trend = new ArrayList<>(trendRequest.getSize());

			for (int i = 0; i < trendRequest.getSize(); i++) {
				final long startTimeMs = trendRequest.getStartTime() + (trendRequest.getIntervalMs() * i);
				final long endTimeMs = startTimeMs + trendRequest.getIntervalMs();

				// The same bucket end fills both placeholders, so the count is of exceptions
				// opened before the end and either still open or closed at or after it. It is not
				// the number opened within the bucket, and startTimeMs only serves to compute the
				// end.
				final String rangeFilter = String.format(OPENED_UNTIL_QUERY_TEMPLATE, endTimeMs, endTimeMs);
				// Limit 0 is set because only getTotalResults is read from each search.
				SearchResult<ComplianceException> result = exceptionService.search(new JsonQuery(new Filter(rangeFilter)).setLimit(0));

				trend.add(new AccumulationDto().setTick(endTimeMs).setTotal(result.getTotalResults()));
			}

			// The returned page carries only the trend list, with no exception rows.
			return new PageDto<ComplianceExceptionDto>()
					.setTrend(trend);
		}
	}
}
