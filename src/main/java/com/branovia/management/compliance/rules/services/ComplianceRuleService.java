/*
 * Declares the contract for creating, updating, deleting, looking up and searching compliance
 * rules, with reads keyed by name, id or filter, by enabled or disabled state, by agent package,
 * grouped by tool name, or ordered by priority.
 */
package com.branovia.management.compliance.rules.services;

import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.TimeFrame;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.time.DayOfWeek;
import java.util.List;
import java.util.Map;

public interface ComplianceRuleService {
    boolean existsByName(String name);
    ComplianceRule readByNameAndVerifyExistence(String name);
    ComplianceRule create(ComplianceRuleBo complianceRuleBo);
    ComplianceRule update(long id, ComplianceRuleBo complianceRuleBo);
    void assignAllUserRulesToAdmin(Long id);
    ComplianceRule readById(Long id);
    ComplianceRule readByIdAndVerifyExistence(Long id);
    List<ComplianceRule> readEnabledOrderedByPriority();
    List<ComplianceRule> readEnabledScheduledOrderedByPriority();
    Map<String, List<ComplianceRule>> readEnabledGroupedByToolName();
    List<ComplianceRule> readDisabled();
    List<ComplianceRule> readByFilterId(Long id);
    /**
     * Takes a query-engine JsonQuery and returns the matches wrapped in a SearchResult rather than
     * a plain list.
     */
    SearchResult<ComplianceRule> search(JsonQuery query);
    List<ComplianceRule> readEnabledByAgentPackage(Long id);
    /**
     * Accepts any number of ids as varargs and returns a map from each Long id to a String.
     */
    Map<Long, String> readNamesByIds(Long... ids);
    void delete(long id);
    /**
     * Combines a rule id with a DayOfWeek and an int minutes value, and returns a single
     * TimeFrame.
     */
    TimeFrame readNextTimeFrameByIdAndTime(long id, DayOfWeek day, int minutes);
    void checkRulesPriorities();
}
