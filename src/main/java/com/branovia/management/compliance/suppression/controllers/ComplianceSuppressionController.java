/*
 * Exposes compliance suppressions over REST under an experimental path. A GET lists them page by
 * page through the query engine, a POST suppresses existing compliance exceptions, and a DELETE
 * removes suppressions by ID. For reads, the request parameters go through JsonQueryConverter into
 * ComplianceSuppressionService.search, and ComplianceSuppressionConverter.toDto maps each row of
 * the SearchResult into a PageDto. Creation goes through ComplianceExceptionService rather than
 * the suppression service, and only after the controller checks that every requested exception
 * exists.
 */
package com.branovia.management.compliance.suppression.controllers;

import ch.lambdaj.Lambda;

import com.branovia.core.localization.services.Messages;
import com.branovia.dtos.PageDto;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.management.compliance.suppression.dtos.ComplianceSuppressionDto;
import com.branovia.management.compliance.suppression.dtos.CreateComplianceSuppressionDto;
import com.branovia.management.compliance.suppression.entities.ComplianceSuppression;
import com.branovia.management.compliance.suppression.services.ComplianceSuppressionService;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.RestUtils;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.utils.StringUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/compliance/suppressions")
public final class ComplianceSuppressionController {

	/**
	 * Applied only when the request sets no sort. suppressionDate is one of the field names
	 * ComplianceSuppressionSearchDefinition registers, so the newest suppressions come first.
	 */
	public static final String DEFAULT_SORT = "suppressionDate:desc";

	@Autowired
	private ComplianceSuppressionService suppressionService;

	@Autowired
	private ComplianceExceptionService exceptionService;

	@Autowired
	private RestUtils restUtils;

	@Autowired
	private ComplianceSuppressionConverter converter;

	@Autowired
	private JsonQueryConverter jsonQueryConverter;

	@Autowired
	private PageConverter pageConverter;

	@Autowired
	private StringUtils stringUtils;

	@RequestMapping(method = RequestMethod.GET)
	public ResponseEntity<PageDto<ComplianceSuppressionDto>> read(PageRequestDto pageRequest,
																  @RequestParam(defaultValue = "{}", required = false) String query) {
		// The caller's PageRequestDto is changed in place before it reaches the query converter,
		// so the default sort becomes part of the query. The query string falls back to an empty
		// JSON object, meaning no filter.
		if (pageRequest.getSort() == null)
			pageRequest.setSort(DEFAULT_SORT);
		SearchResult<ComplianceSuppression> searchResult = suppressionService.search(jsonQueryConverter.toJsonQuery(pageRequest, query));
		// The converter's entity overload of toDto maps each ComplianceSuppression in the result,
		// and the paging data comes from the SearchResult.
		PageDto<ComplianceSuppressionDto> pageDto = pageConverter.toDto(searchResult, converter::toDto);
		return new ResponseEntity(pageDto, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<List<ComplianceSuppressionDto>> create(@RequestBody List<CreateComplianceSuppressionDto> suppressionsToCreate) {
		// Lambdaj's proxy records the getExceptionId call and extracts that property from every
		// entry, giving one ID per requested suppression in request order.
		List<Long> exceptionIds = Lambda.extract(suppressionsToCreate, Lambda.on(CreateComplianceSuppressionDto.class).getExceptionId());
		List<ComplianceException> exceptionsToSuppress = exceptionService.readByIds(exceptionIds.toArray(new Long[exceptionIds.size()]));
		// Fewer loaded exceptions than requested IDs means at least one ID matched nothing. For
		// example, IDs [5, 9] with only 5 stored gives 2 > 1, and the request fails before
		// anything is suppressed.
		if (exceptionIds.size() > exceptionsToSuppress.size()) {
			throw new IllegalArgumentException(Messages.message("compliance.suppression.on.non.existing.exception"));
		}

		// Returns 201 with the created suppressions as DTOs and a Location header that RestUtils
		// builds from the new entities.
		List<ComplianceSuppression> createdSuppressions = exceptionService.suppress(converter.toBos(suppressionsToCreate));
		return new ResponseEntity(converter.toDtos(createdSuppressions),
				restUtils.createLocationHeaderWithQuery(createdSuppressions),
				HttpStatus.CREATED);
	}

	@RequestMapping(value = "/{ids}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void delete(@PathVariable String[] ids) {
		// Spring splits a comma-separated path segment into the array, so /3,7 yields ["3", "7"],
		// which StringUtils turns into Long IDs. The response is 204 with no body.
		suppressionService.delete(stringUtils.toLong(ids));
	}

}
