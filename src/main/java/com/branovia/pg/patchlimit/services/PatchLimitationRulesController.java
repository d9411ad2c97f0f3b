/*
 * Exposes REST endpoints for listing, reading, creating, updating and deleting patch limitation
 * rules, plus a lookup of the computers affected by given rules. Each handler hands its work to
 * the rules service. Every handler except the affected-computers lookup also passes along the
 * logged-in user read from the authorization service. Listing turns the page request and a JSON
 * query string into one query, then wraps the search result in a page DTO.
 */
package com.branovia.pg.patchlimit.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.dtos.PageDto;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleAffectedComputersDto;
import com.branovia.pg.patchlimit.dtos.PatchLimitationRuleDto;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/patch-governance/patch-limitation/rules")
public final class PatchLimitationRulesController {
    /**
     * Relative path segment that binds the rule id for the single-rule GET, PUT and DELETE
     * handlers.
     */
    private static final String ID_URL = "{id}";

    /**
     * Sort used when the client gives none, so the most recently modified rules come first.
     */
    private static final String DEFAULT_SORT = "modificationTime:desc";


    @Autowired
    private PatchLimitationRulesService patchLimitService;
    @Autowired
    private JsonQueryConverter jsonQueryConverter;
    @Autowired
    private PageConverter pageConverter;
    @Autowired
    private AuthorizationService authorizationService;

    /**
     * The query defaults to an empty JSON object, so a request with only paging parameters still
     * converts.
     */
    @RequestMapping(method = RequestMethod.GET)
    public PageDto<PatchLimitationRuleDto> readRules(PageRequestDto pageRequest,
                                                     @RequestParam(defaultValue = "{}", required = false) String query) {
        // The default is written into the request object before conversion because the converter
        // receives this same object.
        if (pageRequest.getSort() == null)
            pageRequest.setSort(DEFAULT_SORT);
        final SearchResult<PatchLimitationRuleDto> ruleDtoSearchResult =
                patchLimitService.search(jsonQueryConverter.toJsonQuery(pageRequest, query),
                        authorizationService.readLoggedInUser());

       // Function.identity() passes each found item through unmapped, since the search already
       // yields DTOs.
       return pageConverter.toDto(ruleDtoSearchResult, Function.identity());
    }

    /**
     * The rule ids are a required request parameter, so Spring rejects a request without them
     * before this method runs.
     */
    @GetMapping(value = "/affected-computers")
    public List<PatchLimitationRuleAffectedComputersDto> getAffectedComputersForRules(@RequestParam List<Long> rulesIds) {

        return patchLimitService.getAffectedComputersByRulesId(rulesIds);
    }


    /**
     * Answers 201 Created with the DTO the service returns rather than the submitted one.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<PatchLimitationRuleDto> createRule(@RequestBody PatchLimitationRuleDto ruleDto) {
        final PatchLimitationRuleDto created = patchLimitService
                .createRule(ruleDto, authorizationService.readLoggedInUser());
        return new ResponseEntity<>(created, HttpStatus.CREATED);
    }

    @RequestMapping(value = ID_URL, method = RequestMethod.GET)
    public ResponseEntity<PatchLimitationRuleDto> readRule(@PathVariable Long id) {
        final PatchLimitationRuleDto dto = patchLimitService.readRuleById(id, authorizationService.readLoggedInUser());
        return new ResponseEntity<>(dto, HttpStatus.OK);
    }

    /**
     * The path id and the body DTO are passed to the service separately.
     */
    @RequestMapping(value = ID_URL, method = RequestMethod.PUT)
    public ResponseEntity<PatchLimitationRuleDto> updateRule(@PathVariable Long id,
                                                             @RequestBody PatchLimitationRuleDto ruleDto) {
        final PatchLimitationRuleDto dto = patchLimitService.updateRule(id, ruleDto,
                authorizationService.readLoggedInUser());
        return new ResponseEntity<>(dto, HttpStatus.OK);
    }

    /**
     * Replies 200 with an empty body even though the declared type is a rule DTO.
     */
    @RequestMapping(value = ID_URL, method = RequestMethod.DELETE)
    public ResponseEntity<PatchLimitationRuleDto> deleteRule(@PathVariable Long id) {
        patchLimitService.deleteRule(id, authorizationService.readLoggedInUser());
        return new ResponseEntity<>(HttpStatus.OK);
    }
}
