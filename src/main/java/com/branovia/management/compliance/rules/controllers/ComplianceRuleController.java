/*
 * Serves read and delete HTTP endpoints for compliance rules under one base path. Requests go to
 * the rule service, returned entities become DTOs through the compliance rule converter, and paged
 * results are wrapped by the page converter.
 */
package com.branovia.management.compliance.rules.controllers;

import com.branovia.dtos.PageDto;
import com.branovia.management.compliance.rules.dtos.ComplianceRuleDto;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/compliance/rules")
public final class ComplianceRuleController {

    /**
     * Sort spec used for the paged listing when the client sends none; it orders ascending by
     * name.
     */
    private static final String DEFAULT_EXCEPTION_SORT = "name:asc";

    @Autowired
    private ComplianceRuleService complianceRuleService;

    @Autowired
    private ComplianceRuleConverter complianceRuleConverter;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private PageConverter pageConverter;

    /**
     * Lists rules a page at a time. The query parameter is a JSON filter string that defaults to
     * an empty object "{}", and the JSON query converter merges it with the page request into one
     * search.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<PageDto<ComplianceRuleDto>> read(PageRequestDto pageRequest,
                                                           @RequestParam(defaultValue = "{}", required = false) String query) {
        // Only a missing sort is replaced, so a client-supplied sort wins. This must run before
        // the query is built, because the sort is read from the page request.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_EXCEPTION_SORT);
        }
        SearchResult<ComplianceRule> searchResult = complianceRuleService.search(jsonQueryConverter.toJsonQuery(pageRequest, query));
        // Each rule on the page is mapped through the converter's full entity-to-DTO conversion.
        PageDto<ComplianceRuleDto> pageDto = pageConverter.toDto(searchResult, from -> complianceRuleConverter.toDto(from));
        return new ResponseEntity<>(pageDto, HttpStatus.OK);
    }

    /**
     * Reads one rule by id through the service's existence-checking lookup and answers 200 with
     * its DTO.
     */
    @RequestMapping(value = "/{ruleId}", method = RequestMethod.GET)
    public ResponseEntity<ComplianceRuleDto> read(@PathVariable Long ruleId) {
        ComplianceRule complianceRule = complianceRuleService.readByIdAndVerifyExistence(ruleId);
        return new ResponseEntity<>(complianceRuleConverter.toDto(complianceRule), HttpStatus.OK);
    }

    /**
     * Deletes by id and answers 204 with no body.
     */
    @RequestMapping(value = "/{ruleId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable Long ruleId) {
        complianceRuleService.delete(ruleId);
    }

}
