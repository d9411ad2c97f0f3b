/*
 * Exposes a tool's rules under policy paths: listing, creating, updating and deleting rules scoped
 * by a tool id, plus reading and changing the tool's rule priority order. Each of the four rule
 * endpoints first loads the tool by id through the tool service before calling the rule service.
 * Conversion goes through the shared compliance rule converter. The listing returns rules in the
 * tool's stored priority order rather than the search order.
 */
package com.branovia.management.compliance.rules.controllers;

import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.services.ToolService;
import com.branovia.dtos.PageDto;
import com.branovia.management.compliance.rules.dtos.ComplianceRuleDto;
import com.branovia.management.compliance.rules.dtos.PolicyRulesPrioritiesDto;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.management.compliance.rules.services.PolicyService;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.RestUtils;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/policies")
public final class PolicyController {

    /**
     * JSON filter that matches rules whose management tool name equals the given name or whose
     * tool id equals the given number. The name slot sits inside quotes and must already be
     * JSON-escaped; the id slot is a bare number.
     */
    private static final String RULE_BY_TOOL_NAME_OR_ID_TEMPLATE = "{\"$or\":[" +
            "{\"managementToolName\":\"%s\"},"
            + "{\"managementToolId\":%d}]}";

    @Autowired
    private ComplianceRuleService complianceRuleService;

    @Autowired
    private ToolService toolService;

    @Autowired
    private PolicyService policyService;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private PageConverter pageConverter;

    @Autowired
    private ComplianceRuleConverter converter;

    @Autowired
    private RestUtils restUtils;

    @RequestMapping(value = "/{id}/rules", method = RequestMethod.GET)
    public PageDto<ComplianceRuleDto> read(PageRequestDto pageRequest, @PathVariable long id) {
        // Any client sort is overwritten with name ascending, so the name order decides which
        // rules land on the page before they are reordered by priority below.
        pageRequest.setSort("name:asc");
        Tool tool = toolService.readByIdAndVerifyExistence(id);
        List<Long> rulesPriorities = tool.getRulesPriorities();
        // The name is escaped with Jackson's JsonStringEncoder so quotes or backslashes cannot
        // break the template, and String.valueOf turns a null name into the text "null". For name
        // A"B and id 7 the query is
        // {"$or":[{"managementToolName":"A\"B"},{"managementToolId":7}]}.
        SearchResult<ComplianceRule> searchResult = complianceRuleService.search(
                jsonQueryConverter.toJsonQuery(pageRequest, String.format(RULE_BY_TOOL_NAME_OR_ID_TEMPLATE, new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(tool.getName()))), tool.getId())));
        // Collectors.toMap throws IllegalStateException if the page holds two rules with the same
        // id.
        Map<Long, ComplianceRule> ruleIdToRule = searchResult.getResults().stream()
                .collect(Collectors.toMap(ComplianceRule::getId, Function.identity()));
        List<ComplianceRule> sortedRules = new ArrayList<>(searchResult.getResults().size());
        // Walks the priority list and keeps only ids present on this page. With priorities [5, 2,
        // 9] and a page holding rules 2, 5 and 8, the result is [5, 2]: rule 8 is left out and id
        // 9 is skipped.
        for (Long rulesPriority : rulesPriorities) {
            ComplianceRule rule = ruleIdToRule.get(rulesPriority);
            if (rule != null) {
                sortedRules.add(rule);
            }
        }
        // Keeps the original total count and facets, so the total can exceed the number of rules
        // returned.
        SearchResult<ComplianceRule> sortedSearchResult = new SearchResult<>(sortedRules, searchResult.getTotalResults(), searchResult.getFieldFacets());
        return pageConverter.toDto(sortedSearchResult, from -> converter.toDto(from));
    }

    @RequestMapping(value = "/{id}/rules", method = RequestMethod.POST)
    public ResponseEntity<ComplianceRuleDto> create(@PathVariable long id, @RequestBody ComplianceRuleDto rule) {
        toolService.readByIdAndVerifyExistence(id);
        // Only the tool's existence is checked; the path id, not anything in the body, becomes the
        // rule's tool id.
        ComplianceRule createdRule = complianceRuleService.create(converter.toBo(rule, id));
        // Answers 201 with a Location header built from the new rule's id.
        return new ResponseEntity<>(converter.toDto(createdRule), restUtils.createLocationHeader(createdRule.getId()), HttpStatus.CREATED);
    }

    @RequestMapping(value = "/{id}/rules/{ruleId}", method = RequestMethod.PUT)
    public ComplianceRuleDto update(@PathVariable long id, @PathVariable long ruleId, @RequestBody ComplianceRuleDto rule) {
        toolService.readByIdAndVerifyExistence(id);
        // The rule is updated by ruleId, using a BO that carries the path tool id.
        ComplianceRule updatedRule = complianceRuleService.update(ruleId, converter.toBo(rule, id));
        return converter.toDto(updatedRule);
    }

    @RequestMapping(value = "/{id}/rules/{ruleId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(@PathVariable long id, @PathVariable long ruleId) {
        // Only the tool's existence is checked; the delete itself goes by rule id alone.
        toolService.readByIdAndVerifyExistence(id);
        complianceRuleService.delete(ruleId);
    }

    @RequestMapping(value = "/{id}/rules/priorities", method = RequestMethod.GET)
    public PolicyRulesPrioritiesDto readPriorities(@PathVariable Long id){
        // The current order is returned in the desiredPriorities field, the same field the PUT
        // response uses.
        List<Long> rulesPriority = policyService.readRulesPriorities(id);
        return new PolicyRulesPrioritiesDto().setDesiredPriorities(rulesPriority);
    }

    @RequestMapping(value = "/{id}/rules/priorities", method = RequestMethod.PUT)
    public PolicyRulesPrioritiesDto updatePriorities(@PathVariable Long id, @RequestBody PolicyRulesPrioritiesDto changes){
        // Both the order the client last saw and the order it wants are passed to the service, and
        // the list the service returns is sent back as desiredPriorities.
        List<Long> previousOrder = changes.getPreviousPriorities();
        List<Long> desiredOrder = changes.getDesiredPriorities();
        List<Long> rulesPriority = policyService.updateRulesPriorities(id, previousOrder, desiredOrder);
        return new PolicyRulesPrioritiesDto().setDesiredPriorities(rulesPriority);
    }
}
