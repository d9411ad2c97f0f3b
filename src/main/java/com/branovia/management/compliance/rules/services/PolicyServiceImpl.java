/*
 * Maintains each tool's ordered list of compliance-rule ids, which is its rule priorities, and
 * leaves reading and storing that list to ToolService. A user-driven reorder first confirms
 * through a query-engine search that every id in the desired order is a rule of that tool. It then
 * hands the previous and desired orders to ToolService and writes an audit entry naming the rules
 * before and after. Adding or removing a single id needs an already-running transaction and does
 * no search or audit. The mutating methods are synchronized on the service instance.
 */
package com.branovia.management.compliance.rules.services;

import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PolicyServiceImpl implements PolicyService {

	@Lazy
	private ToolService toolService;	
	private LogService logService;
	private ComplianceRuleService complianceRuleService;
	private MongoStyleQueryUtil mongoStyleQueryUtil;

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public List<Long> readRulesPriorities(Long toolId) {
		Tool tool = toolService.readByIdAndVerifyExistence(toolId);
		return tool.getRulesPriorities();
	}

	@Override
	@Transactional
	@PermitAll
	public synchronized List<Long> updateRulesPriorities(Long toolId, List<Long> previousOrder, List<Long> desiredOrder) {

		Tool permittedTool = verifyPermittedTool(toolId);
		// The search runs before any write, so an invalid desired order throws and leaves the
		// stored priorities untouched.
		verifyExistingAndPermittedDesiredRules(permittedTool, desiredOrder);

		// The value that ToolService returns, not desiredOrder, is what gets audited and returned
		// to the caller.
		List<Long> newPriorities = toolService.updateRulesPriorities(toolId, previousOrder, desiredOrder);
		createLogEntry(permittedTool, previousOrder, newPriorities);

		return newPriorities;
	}

	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	@PermitAll
	public synchronized void addRuleIdAsLowestPriority(Long toolId, Long ruleId) {

		Tool permittedTool = verifyPermittedTool(toolId);

		List<Long> currentPriorities = permittedTool.getRulesPriorities();
		// The list is copied so the tool's own list still serves as the previous state. For
		// example, [3, 7] with rule 9 gives a desired order of [3, 7, 9].
		List<Long> desiredPriorities = add(currentPriorities,ruleId);

		toolService.updateRulesPriorities(toolId, currentPriorities , desiredPriorities);
	}


	@Override
	@Transactional(propagation = Propagation.MANDATORY)
	@PermitAll
	public synchronized void removeRuleIdFromPriorities(Long toolId, Long ruleId) {

		Tool permittedTool = verifyPermittedTool(toolId);

		List<Long> rulesPriorities = permittedTool.getRulesPriorities();
		// Every occurrence of the id is dropped, so [3, 9, 7] without 9 becomes [3, 7]. An id that
		// is not present leaves the order as it was.
		List<Long> desired = rulesPriorities.stream().filter(rule -> !rule.equals(ruleId)).collect(Collectors.toList());

		toolService.updateRulesPriorities(toolId, rulesPriorities, desired);
	}
	
	private void verifyExistingAndPermittedDesiredRules(Tool permittedTool, List<Long> desiredOrder) {

		// A rule counts as the tool's if its tool id matches or if its package's agent name equals
		// the tool name. The result is then narrowed to the ids in the desired order.
		String managementToolId = mongoStyleQueryUtil.eq("managementToolId", permittedTool.getId());
		String managementToolName = mongoStyleQueryUtil.equalsTo("managementToolName", permittedTool.getName());
		String managementTool = mongoStyleQueryUtil.or(managementToolId, managementToolName);

		String id = mongoStyleQueryUtil.in("id", desiredOrder.toArray(new Long[0]));

		String filter = mongoStyleQueryUtil.and(managementTool, id);

		JsonQuery query = new JsonQuery(new Filter(filter));
		SearchResult<ComplianceRule> searchResult = complianceRuleService.search(query);

		long totalResults = searchResult.getTotalResults();
		// Equal counts show that each requested id is a rule of this tool. For example, [3, 7, 9]
		// where 9 belongs to another tool yields 2 results against a size of 3, so the request is
		// rejected. A repeated id makes the counts differ in the same way.
		if (totalResults != desiredOrder.size()) {
			throw new IllegalArgumentException(Messages.message("tool.rules.priority.illegal"));
		}
	}

	private Tool verifyPermittedTool(Long toolId) {
		return toolService.readByIdAndVerifyExistence(toolId);
	}

	private List<Long> add(List<Long> currentPriorities, Long ruleId) {
		List<Long> desiredPriorities = new ArrayList<>(currentPriorities);
		desiredPriorities.add(ruleId);
		return desiredPriorities;
	}

	private void createLogEntry(Tool permittedTool, List<Long> previousOrder, List<Long> newPriorities) {
		// Names are read only for the ids in previousOrder. An id that appears only in
		// newPriorities therefore maps to null in the audit text.
		Map<Long, String> idToName = complianceRuleService.readNamesByIds(previousOrder.toArray(new Long[0]));

		List<String> previousNames = previousOrder.stream().map(idToName::get).collect(Collectors.toList());
		List<String> desiredNames = newPriorities.stream().map(idToName::get).collect(Collectors.toList());

		logService.auditByLoggedInUser(
			Messages.message("compliance.rule.update.priority", permittedTool.getDisplayName()),
			Messages.message("compliance.rule.update.priority.details", previousNames.toString(), desiredNames.toString()));
	}

	// setters for setter injection
	@Autowired
	public void setToolService(final ToolService toolService) {
		this.toolService = toolService;
	}

	@Autowired
	public void setLogService(final LogService logService) {
		this.logService = logService;
	}

	@Autowired
	public void setComplianceRuleService(final ComplianceRuleService complianceRuleService) {
		this.complianceRuleService = complianceRuleService;
	}

	@Autowired
	public void setMongoStyleQueryUtil(final MongoStyleQueryUtil mongoStyleQueryUtil) {
		this.mongoStyleQueryUtil = mongoStyleQueryUtil;
	}


}
