/*
 * Manages compliance rules: it creates, updates and deletes them with audit log entries, reads
 * them by id, name, filter or package, and orders enabled rules by per-tool priority lists. Each
 * rule is tied to a tool, either directly or through a management package whose agent name gives
 * the tool's name. That tool's rulesPriorities list of rule ids is kept in step: create appends
 * the new id through the policy service, delete removes it, and checkRulesPriorities appends any
 * ids found missing. The sorting readers fetch tools whose priority field is not empty and walk
 * those lists in order, taking rules from an id-keyed map. Scheduler time frames are compared
 * field by field to detect scheduler changes, and are searched by weekday and minute to find a
 * rule's next active frame.
 */
package com.branovia.management.compliance.rules.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.authorization.services.PermissionService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.core.users.services.UserReaderService;
import com.branovia.management.compliance.rules.bos.ComplianceRuleBo;
import com.branovia.management.compliance.rules.bos.TimeFrameBo;
import com.branovia.management.compliance.rules.bos.TimeFramesSchedulerBo;
import com.branovia.management.compliance.rules.controllers.ComplianceRuleConverter;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.ComplianceRuleChangeType;
import com.branovia.management.compliance.rules.entities.ComplianceRuleScheduler;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.management.compliance.rules.entities.TimeFrame;
import com.branovia.management.compliance.rules.repositories.ComplianceRuleRepository;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.Permission;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;
import javax.persistence.OptimisticLockException;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ComplianceRuleServiceImpl implements ComplianceRuleService {

	@Autowired
	private ComplianceRuleRepository repository;
	@Autowired
	private AuthorizationService authorizationService;
	@Autowired
	private TimeService timeService;
	@Autowired
	private LogService logService;
	@Autowired
	private ComplianceRuleHelper helper;
	@Autowired
	private QueryEngineService queryService;
	@Autowired
	@Lazy
	private NewAgentPackageService agentPackageService;
	@Autowired
	@Lazy
	private SavedFilterService savedFilterService;
	@Autowired
	private ComplianceRuleConverter converter;
	@Autowired
	private RulePermissionUtil permissionUtil;
	@Autowired
	@Lazy
	private ToolService toolService;
	@Autowired
	private MongoStyleQueryUtil mongoStyleQueryUtil;
	@Autowired
	@Lazy
	private PolicyService policyService;
	@Autowired
	@Lazy
	private NewUserService newUserService;
	@Autowired
	private UserReaderService userReaderService;
	@Autowired
	private PermissionService permissionService;

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public boolean existsByName(String ruleName) {
		// Counts instead of loading entities; any count above zero means the name is taken,
		// including when several rules share it.
		return repository.countByName(ruleName) > 0;
	}

	@PermitAll
	@Transactional(readOnly = true)
	public ComplianceRule readByNameAndVerifyExistence(String ruleName) {
		// Several rules may share a name; only the first one the repository returns is used, and
		// an empty result raises EntityNotFoundException.
		List<ComplianceRule> complianceRules = repository.findByName(ruleName);
		if (complianceRules.isEmpty()) {
			throw new EntityNotFoundException("could not find rule " + ruleName);
		}
		return complianceRules.isEmpty() ? null : complianceRules.get(0);

	}

	@Override
	@PreAuthorize(value = "hasAuthority('CREATE_EDIT_RULES')")
	@Transactional
	public ComplianceRule create(ComplianceRuleBo rule) {
		// Validate.notNull throws IllegalArgumentException with the localized message when no rule
		// is given.
		Validate.notNull(rule, Messages.message("compliance.rule.err.cannot.create.no.entity"));
		helper.validateCreate(rule);
		AgentPackage agentPackage = null;
		Tool tool = null;
		// A management service id takes precedence over a tool id. The tool is then looked up by
		// the package agent's name, and any tool id in the request is ignored; with neither id,
		// tool stays null.
		if (rule.getManagementServiceId() != null) {
			agentPackage = agentPackageService.readByIdAndVerifyExistence(rule.getManagementServiceId());
			String toolName = agentPackage.getAgent().getName();
			tool = toolService.readByNameAndVerifyExistence(toolName);
		} else if (rule.getToolId() != null) {
			tool = toolService.readByIdAndVerifyExistence(rule.getToolId());
		}
		ComplianceRule ruleToCreate = new ComplianceRule();
		// The logged-in user and the current date are recorded as the last modifier, and the same
		// user becomes the owner below.
		setModifierAndTime(ruleToCreate);
		ruleToCreate.setName(rule.getName());
		ruleToCreate.setOwner(authorizationService.readLoggedInUser());
		ruleToCreate.setAgentPackage(agentPackage);
		ruleToCreate.setFilter(savedFilterService.readByIdAndVerifyExistence(rule.getSmartGroupId()));
		// A null enabled flag becomes false through BooleanUtils.isTrue.
		ruleToCreate.setEnabled(BooleanUtils.isTrue(rule.getEnabled()));
		ruleToCreate.setCondition(converter.toDao(rule.getCondition()));
		ruleToCreate.setSeverity(converter.toDao(rule.getSeverity()));
		// The auto-remediable flag and the retry strategy are both derived from the same fix
		// strategy, so they start out consistent with each other.
		ruleToCreate.setAutoRemediable(converter.isAutoRemediatable(rule.getFixStrategy()));
		ruleToCreate.setRetryStrategy(converter.toDao(rule.getFixStrategy()));
		ruleToCreate.setScheduler(converter.toDao(rule.getScheduler()));
		ruleToCreate.setAppliedFor(converter.toDao(rule.getAppliedFor()));
		ruleToCreate.setTool(tool);
		// The audit text names the package when there is one and otherwise the tool. The
		// condition's toString and the smart group's name are part of the same entry.
		String toolOrPackage = ruleToCreate.getAgentPackage() != null
				? "management service: " + ruleToCreate.getAgentPackage().getFullName()
				: "tool: " + ruleToCreate.getTool().getName();
		logService.auditByLoggedInUser(Messages.message("compliance.rule.create"),
				"name: " + ruleToCreate.getName() + ", type: " + ruleToCreate.getCondition().toString() + ", "
						+ toolOrPackage + ", smart group: " + ruleToCreate.getFilter().getName()
						+ (ruleToCreate.getScheduler() == null ? "" : ", has auto fix scheduler"));
		// persist the rule
		ComplianceRule complianceRule = repository.save(ruleToCreate);

		// update tool's priority list
		updateRulesPriority(tool, complianceRule, 3);

		// This is the saved instance, and its generated id has already been appended to the tool's
		// priority list. The OptimisticLockException from a failed priority update is unchecked,
		// so by Spring's default rules it rolls back this transaction, including the save.
		return complianceRule;
	}

	/**
	 * Adds the new compliance rule as the lowest priority of the tool
	 * 
	 * @param tool
	 * @param complianceRule
	 * @param leftRetries
	 *            number of times to try adding the rule to the priorities
	 *            collection
	 */
	private void updateRulesPriority(Tool tool, ComplianceRule complianceRule, int leftRetries) {
		// Each OptimisticLockException from the policy service uses up one retry. With 3 retries,
		// the call is attempted at most three times.
		boolean priorityUpdated = false;
		while (!priorityUpdated && leftRetries > 0) {
			try {
				policyService.addRuleIdAsLowestPriority(tool.getId(), complianceRule.getId());
				priorityUpdated = true;
			} catch (OptimisticLockException e) {
				leftRetries--;
			}
		}

		// When every attempt hits a conflict, a fresh OptimisticLockException carrying a localized
		// message is thrown to the caller.
		if (!priorityUpdated) {
			throw new OptimisticLockException(Messages.message("tool.rules.create.priority.different"));
		}
	}

	@Override
	@PermitAll
	@Transactional
	public ComplianceRule update(long id, ComplianceRuleBo update) {
		Validate.notNull(update, Messages.message("compliance.rule.err.cannot.create.no.entity"));
		// Throws EntityNotFoundException for an unknown id before anything is modified.
		ComplianceRule ruleToUpdate = readByIdAndVerifyExistence(id);
		// The tool is resolved before the permission checks because the owner check needs it.
		// Without a tool id it is found by the name of the rule's package agent, or else is the
		// rule's own tool.
		Tool tool = update.getToolId() != null ? toolService.readByIdAndVerifyExistence(update.getToolId())
				: ruleToUpdate.getAgentPackage() == null ? ruleToUpdate.getTool()
				: toolService.readByNameAndVerifyExistence(ruleToUpdate.getAgentPackage().getAgent().getName());

		// The permission check and the validation both run before the first field changes, so a
		// rejection leaves the entity untouched.
		permissionUtil.verifyCanUpdate(ruleToUpdate, update);
		helper.validateUpdate(ruleToUpdate, update);

		// for audit
		String originalRuleName = ruleToUpdate.getName();
		// The audit text starts from the rule's current name. Each change below appends a fragment
		// followed by ", ", and the trailing separator is trimmed at the end.
		StringBuilder changeDetails = new StringBuilder(
				Messages.message("compliance.rule.update.details", new String[] { ruleToUpdate.getName() }))
						.append(" ");

		// The modifier and date are set even when no field ends up changing.
		setModifierAndTime(ruleToUpdate);

		// Each field block follows the same pattern: a null in the update means "leave as is", and
		// a value equal to the current one is skipped without an audit fragment.
		if (update.getName() != null && !update.getName().equals(ruleToUpdate.getName())) {
			changeDetails
					.append(Messages.message("compliance.rule.update.change.details",
							new String[] { "name", ruleToUpdate.getName(), update.getName() }))
					.append(", ");
			ruleToUpdate.setName(update.getName());
		}

		// A rule with no package gets one whenever an id is given. The owner check further down
		// still uses the tool resolved at the top, not one derived from this new package.
		if (update.getManagementServiceId() != null && (ruleToUpdate.getAgentPackage() == null
				|| !Objects.equals(ruleToUpdate.getAgentPackage().getId(), update.getManagementServiceId()))) {
			AgentPackage managementServiceToSet = agentPackageService
					.readByIdAndVerifyExistence(update.getManagementServiceId());
			changeDetails.append(Messages.message("compliance.rule.update.change.details",
					new String[] { "management service", nullOrString(ruleToUpdate.getAgentPackage() == null ? null
							: ruleToUpdate.getAgentPackage().getFullName()),
							managementServiceToSet.getFullName() }))
					.append(", ");
			ruleToUpdate.setAgentPackage(managementServiceToSet);
		}

		// Owners are compared by id, and getOwner() is dereferenced, so the rule must already have
		// an owner.
		if (update.getOwnerId() != null && !Objects.equals(ruleToUpdate.getOwner().getId(), update.getOwnerId())) {
			AppUser oldOwner = ruleToUpdate.getOwner();
			AppUser newOwner = newUserService.readByIdAndVerifyExistence(update.getOwnerId());
			// Throws IllegalArgumentException before the owner is replaced. Being unchecked, it
			// rolls back the whole update, including the changes already applied above.
			verifyNewRuleOwnerCanTakeOwnership(newOwner, tool);
			changeDetails.append(Messages.message("compliance.rule.update.owner",
					new String[] { ruleToUpdate.getName(), oldOwner.getFirstName() + " " + oldOwner.getLastName(),
							newOwner.getFirstName() + " " + newOwner.getLastName() })).append(", ");
			ruleToUpdate.setOwner(newOwner);
		}

		// Smart groups are compared by the id of the current saved filter; a different id loads
		// the new filter, which must exist.
		if (update.getSmartGroupId() != null
				&& !Objects.equals(ruleToUpdate.getFilter().getId(), update.getSmartGroupId())) {
			SavedFilter filterToSet = savedFilterService.readByIdAndVerifyExistence(update.getSmartGroupId());
			changeDetails.append(Messages.message("compliance.rule.update.change.details",
					new String[] { "smart group", ruleToUpdate.getFilter().getName(), filterToSet.getName() }))
					.append(", ");
			ruleToUpdate.setFilter(filterToSet);
		}

		// handle rule enabled/disabled
		boolean enabledNow = false;
		// enabledNow records that the enabled flag really flipped in this update, in either
		// direction; the fix strategy step below reads it.
		if (update.getEnabled() != null && !Objects.equals(update.getEnabled(), ruleToUpdate.isEnabled())) {
			changeDetails.append(Messages.message("compliance.rule.update.change.details", new String[] { "enable",
					Boolean.toString(ruleToUpdate.isEnabled()), Boolean.toString(update.getEnabled()) })).append(", ");
			ruleToUpdate.setEnabled(update.getEnabled());
			enabledNow = true;
		}

		if (update.getCondition() != null) {
			ComplianceCondition newCondition = converter.toDao(update.getCondition());
			// Compared with != against the stored value, so only a value the converter returns as
			// a different instance counts as a change.
			if (newCondition != ruleToUpdate.getCondition()) {
				changeDetails.append(Messages.message("compliance.rule.update.change.details",
						new String[] { "condition", ruleToUpdate.getCondition().toString(), newCondition.toString() }))
						.append(", ");
				ruleToUpdate.setCondition(newCondition);
			}

		}

		if (update.getSeverity() != null) {
			ComplianceSeverity newSeverity = converter.toDao(update.getSeverity());
			if (newSeverity != ruleToUpdate.getSeverity()) {
				changeDetails.append(Messages.message("compliance.rule.update.change.details",
						new String[] { "severity", ruleToUpdate.getSeverity().toString(), newSeverity.toString() }))
						.append(", ");
				ruleToUpdate.setSeverity(converter.toDao(update.getSeverity()));
			}
		}

		// Unlike the fields above, a null scheduler in the update is not "leave as is". dataEqual
		// treats null on both sides as equal, but a rule that has a scheduler and receives null
		// gets whatever converter.toDao returns for null, and SCHEDULER_CHANGE is recorded.
		if (!dataEqual(ruleToUpdate.getScheduler(), update.getScheduler())) {
			ComplianceRuleScheduler newComplianceRuleScheduler = converter.toDao(update.getScheduler());
			changeDetails.append(Messages.message("compliance.rule.update.change.scheduler")).append(", ");
			ruleToUpdate.setScheduler(newComplianceRuleScheduler);
			ruleToUpdate.addLastChange(ComplianceRuleChangeType.SCHEDULER_CHANGE);
		}

		ComplianceRuleBo.FixStrategy fixStrategy = update.getFixStrategy();

		if (fixStrategy != null) {
			// The current strategy is rebuilt from the stored retry strategy and auto-remediable
			// flag so that it can be compared with the requested value.
			ComplianceRuleBo.FixStrategy currentStrategy = converter.toBo(ruleToUpdate.getRetryStrategy(),
					ruleToUpdate.isAutoRemediable());
			if (currentStrategy != fixStrategy) {
				changeDetails.append(Messages.message("compliance.rule.update.change.details",
						new String[] { "auto fix mode", currentStrategy.toString(), fixStrategy.toString() }))
						.append(", ");
				ruleToUpdate.setAutoRemediable(converter.isAutoRemediatable(fixStrategy));
				ruleToUpdate.setRetryStrategy(converter.toDao(fixStrategy));

				// Change markers are touched only when the update carries enabled=true. Example:
				// for a rule that was already enabled, an update with enabled=true and a new
				// strategy adds RETRY_STRATEGY; for a disabled rule the same update flips
				// enabledNow and removes it.
				if (update.getEnabled() != null && update.getEnabled()) {
					if (enabledNow) {
						ruleToUpdate.removeLastChange(ComplianceRuleChangeType.RETRY_STRATEGY);
					} else {
						// Was already enabled
						ruleToUpdate.addLastChange(ComplianceRuleChangeType.RETRY_STRATEGY);
					}
				}

			}
		}

		// Example: "prefix a, b, " becomes "prefix a, b" because everything from the last comma on
		// is cut. A text with no comma at all is kept whole.
		String details = changeDetails.toString();
		if (details.contains(",")) {
			details = details.substring(0, details.lastIndexOf(","));
		}
		// The entry is keyed by the name before the update, even when the rule was renamed.
		logService.auditByLoggedInUser(Messages.message("compliance.rule.update", originalRuleName), details);
		return ruleToUpdate;
	}

	/**
	 * Groups take precedence: when the user has any groups, only group rights count, and the
	 * user's own admin flag, tools and permissions are read only when the group list is null or
	 * empty. A single group must pass on its own, by being admin or by having both
	 * CREATE_EDIT_RULES and the tool's name, so rights spread over two groups do not combine.
	 */
	private void verifyNewRuleOwnerCanTakeOwnership(AppUser newOwner, Tool tool) {
		boolean hasPermissionToCreateAndEditRules = false;
		boolean hasTool = false;
		List<LdapGroup> groups = newOwner.getGroups();
		if (groups != null && groups.isEmpty() == false) {
			for (LdapGroup group : groups) {
				if (group.isAdmin()) {
					return;
				}
				hasPermissionToCreateAndEditRules = permissionService.hasPermissions(group,
						new Permission[] { Permission.CREATE_EDIT_RULES });
				hasTool = group.getTools().contains(tool.getName());
				if (hasPermissionToCreateAndEditRules && hasTool) {
					return;
				}
			}
		} else {
			if (newOwner.isAdmin()) {
				return;
			}
			hasTool = newOwner.getTools().contains(tool.getName());
			hasPermissionToCreateAndEditRules = permissionService.hasPermissions(newOwner,
					new Permission[] { Permission.CREATE_EDIT_RULES });
			if (hasPermissionToCreateAndEditRules && hasTool) {
				return;
			}
		}
		// Reached only when neither any group nor the user alone passed the checks above.
		throw new IllegalArgumentException(
				"The selected owner doesn't have permissions to be the owner of this rule");
	}

	/**
	 * Hands every rule owned by the given user to the first admin user, saving and auditing each
	 * rule separately. The audit entry is attributed to the logged-in user.
	 */
	@PermitAll
	@Transactional
	public void assignAllUserRulesToAdmin(Long userId) {
		AppUser user = userReaderService.readById(userId, false);
		List<ComplianceRule> rulesToReassign = repository.findByOwner(user);
		AppUser admin = newUserService.readFirstAdminUser();
		for (ComplianceRule rule : rulesToReassign) {
			rule.setOwner(admin);
			repository.save(rule);
			logService.auditByLoggedInUser(Messages.message("compliance.rule.update.owner",
					new String[] { rule.getName(), user.getFullName(), admin.getFullName() }),
					"Automatically set admin as owner dou to user deletion");
		}
	}

	/**
	 * equals test. if both null, returns true if only one is null, returns false
	 * otherwise compares
	 */
	private boolean dataEqual(ComplianceRuleScheduler complianceRuleScheduler,
			TimeFramesSchedulerBo timeFramesSchedulerBo) {
		if (complianceRuleScheduler == null && timeFramesSchedulerBo == null) {
			return true;
		}
		if (complianceRuleScheduler == null || timeFramesSchedulerBo == null) {
			return false;
		}

		// Time zones are compared with Objects.equals, so two null zones match. The Bo's exception
		// types are converted to the stored type before being compared.
		if (!Objects.equals(complianceRuleScheduler.getTimeZone(), timeFramesSchedulerBo.getTimeZone())) {
			return false;
		}
		if (!Objects.equals(complianceRuleScheduler.getType(), converter.toDao(timeFramesSchedulerBo.getExceptionTypes()))) {
			return false;
		}

		// Only the frame lists remain to compare once the zone and type match.
		return dataEqual(complianceRuleScheduler.getTimeFrames(), timeFramesSchedulerBo.getTimeFrames());
	}

	/**
	 * equals test. if both null, returns true if only one is null, return false
	 * otherwise, test each element
	 */
	private boolean dataEqual(List<TimeFrame> timeFrames, List<TimeFrameBo> timeFramesBo) {
		if (timeFrames == null && timeFramesBo == null) {
			return true;
		}
		if (timeFrames == null || timeFramesBo == null) {
			return false;
		}
		// Lists of different sizes are unequal. Otherwise each side must contain a match for every
		// element of the other.
		if (timeFrames.size() != timeFramesBo.size()) {
			return false;
		}

		// Used only as an equality test, never for ordering. It returns 0 when the weekday, group
		// id, and start and end hour and minute all match, and 1 otherwise.
		Comparator<TimeFrame> comparator = ((tf1, tf2) -> {
			return tf1.getDayOfWeek() == tf2.getDayOfWeek() && Objects.equals(tf1.getGroupId(), tf2.getGroupId())
					&& tf1.getStartHour() == tf2.getStartHour() && tf1.getStartMin() == tf2.getStartMin()
					&& tf1.getEndHour() == tf2.getEndHour() && tf1.getEndMin() == tf2.getEndMin() ? 0 : 1;
		});

		List<TimeFrame> timeFramesDao = new ArrayList<>();
		for (TimeFrameBo timeFrameBo : timeFramesBo) {
			// The Bo frame is converted, with null as the second argument, only so it can be
			// compared; nothing is saved.
			TimeFrame timeFrameDao = converter.toDao(timeFrameBo, null);

			if (contains(timeFrames, timeFrameDao, comparator) == false) {
				return false;
			}

			timeFramesDao.add(timeFrameDao);
		}

		// This reverse pass catches frames present only in the stored list. Example: stored [A, B]
		// and Bo [A, A] have equal sizes and pass the first loop, but B has no match in [A, A], so
		// the result is false.
		for (TimeFrame timeFrame : timeFrames) {
			if (contains(timeFramesDao, timeFrame, comparator) == false) {
				return false;
			}
		}
		return true;
	}

	private static <T> boolean contains(List<T> list, T item, Comparator<? super T> comparator) {
		// True as soon as any list element compares as 0 against the item, with the list element
		// passed first.
		return list.stream().anyMatch(listItem -> comparator.compare(listItem, item) == 0);
	}

	private String nullOrString(Object o) {
		// Used in audit text so that a missing value reads as "NULL" instead of "null".
		return o == null ? "NULL" : o.toString();
	}

	@PermitAll
	@Transactional(readOnly = true)
	public ComplianceRule readById(Long ruleId) {
		// Returns null for an unknown id; readByIdAndVerifyExistence and delete both build on
		// this.
		return repository.findById(ruleId).orElse(null);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public ComplianceRule readByIdAndVerifyExistence(Long ruleId) {
		ComplianceRule result = readById(ruleId);
		if (result == null) {
			throw new EntityNotFoundException(Messages.message("compliance.rule.err.id.unknown"));
		}
		return result;
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<ComplianceRule> readEnabledOrderedByPriority() {
		// A Mongo-style notEquals query through the tool service selects only tools whose
		// rulesPriorities field is not an empty string.
		Filter filter = new Filter(mongoStyleQueryUtil.notEquals("rulesPriorities", ""));
		JsonQuery query = new JsonQuery(filter);
		List<Tool> tools = toolService.search(query).getResults();

		List<ComplianceRule> allEnabledRules = repository.findByEnabledTrue();
		// The result follows tool order and then each tool's priority order. Enabled rules that
		// appear in no fetched tool's list are dropped.
		return sortByPriority(tools, allEnabledRules);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<ComplianceRule> readEnabledScheduledOrderedByPriority() {
		Filter filter = new Filter(mongoStyleQueryUtil.notEquals("rulesPriorities", ""));
		JsonQuery query = new JsonQuery(filter);
		List<Tool> tools = toolService.search(query).getResults();

		// Same as readEnabledOrderedByPriority, but only enabled rules that have a scheduler are
		// considered.
		List<ComplianceRule> allEnabledRules = repository.findByEnabledTrueAndSchedulerNotNull();
		return sortByPriority(tools, allEnabledRules);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public Map<String, List<ComplianceRule>> readEnabledGroupedByToolName() {

		List<ComplianceRule> allEnabledRules = repository.findByEnabledTrue();
		Map<Long, ComplianceRule> ruleIdToRule = allEnabledRules.stream()
				.collect(Collectors.toMap(ComplianceRule::getId, Function.identity()));

		Filter filter = new Filter(mongoStyleQueryUtil.notEquals("rulesPriorities", ""));
		JsonQuery query = new JsonQuery(filter);
		List<Tool> tools = toolService.search(query).getResults();

		// Every fetched tool gets a key, even one with no enabled rules, and it maps to an empty
		// list. Tools sharing a name add to the same list in fetch order.
		Map<String, List<ComplianceRule>> toolNameToEnabledRules = new HashMap<>();
		for (Tool tool : tools) {
			if (!toolNameToEnabledRules.containsKey(tool.getName())) {
				toolNameToEnabledRules.put(tool.getName(), new ArrayList<>());
			}
			List<Long> rulesPriorities = tool.getRulesPriorities();
			// Rules in the priority list that are not enabled are absent from the id map and are
			// skipped.
			for (Long ruleId : rulesPriorities) {
				ComplianceRule complianceRule = ruleIdToRule.get(ruleId);
				if (complianceRule != null) {
					toolNameToEnabledRules.get(tool.getName()).add(complianceRule);
				}
			}
		}
		return toolNameToEnabledRules;
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<ComplianceRule> readDisabled() {
		return repository.findByEnabledFalse();
	}

	@Override
	@Measure
	@PermitAll
	@Transactional(readOnly = true)
	public List<ComplianceRule> readByFilterId(Long filterId) {
		// Returns the rules whose saved filter, the smart group set in create and update, has the
		// given id.
		return repository.findByFilterId(filterId);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public SearchResult<ComplianceRule> search(JsonQuery query) {
		// Throws IllegalArgumentException for a null query; paging and filtering are handled by
		// the query engine for ComplianceRule.
		Validate.notNull(query, "The query is null");
		return queryService.executeQuery(ComplianceRule.class, query);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<ComplianceRule> readEnabledByAgentPackage(Long packageId) {
		AgentPackage agentPackage = agentPackageService.readNotSecured(packageId);
		Tool tool = toolService.readByNameAndVerifyExistence(agentPackage.getAgent().getName());
		// Enabled rules are fetched by package id and tool id. Sorting by this single tool's list
		// keeps only the rules that list contains.
		List<ComplianceRule> enabledRulesByPackage = repository.findEnabledByAgentOrTool(packageId, tool.getId());
		return sortByPriority(Collections.singletonList(tool), enabledRulesByPackage);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public Map<Long, String> readNamesByIds(Long... ruleIds) {
		// A null array or any null element raises IllegalArgumentException, and an empty array
		// returns an empty map without a query.
		Validate.notNull(ruleIds, "Ids cannot be null");
		Validate.isTrue(!Arrays.asList(ruleIds).stream().anyMatch(ruleId -> ruleId == null), "Id cannot be null");
		if (ruleIds.length == 0) {
			return Collections.emptyMap();
		}
		List<Object[]> idsAndNames = repository.findNamesByIdIn(ruleIds);
		// Each row is [id, name]; ids with no stored rule are simply missing from the map.
		return idsAndNames.stream().collect(Collectors.toMap(o -> (Long) o[0], o -> (String) o[1]));
	}

	@Override
	@PermitAll
	@Transactional
	public void delete(long id) {
		// An unknown id is a silent no-op: nothing is checked, deleted or audited.
		ComplianceRule ruleToDelete = readById(id);
		if (ruleToDelete != null) {
			permissionUtil.verifyCanDelete(ruleToDelete);
			repository.delete(ruleToDelete);

			// remove rule id from priority list of tool
			Tool tool = ruleToDelete.getTool() != null ? ruleToDelete.getTool()
					: toolService.readByNameAndVerifyExistence(ruleToDelete.getAgentPackage().getAgent().getName());
			// The tool is the rule's direct tool or else is found by its package agent's name. The
			// id, still readable on the deleted entity, is removed from that tool's priority list
			// within the same transaction.
			policyService.removeRuleIdFromPriorities(tool.getId(), ruleToDelete.getId());
			logService.auditByLoggedInUser(
					Messages.message("compliance.rule.delete", new String[] { ruleToDelete.getName() }));
		}
	}

	/**
	 * Picks the closest day with frames, starting at the given day, then the earliest-starting
	 * frame there that has not ended; if all have ended, the earliest-starting frame of the next
	 * day with frames. Frames at 480 and 720 on the same day at minute 600 give the
	 * one starting at 480 if it ends at or after 600.
	 */
	@PermitAll
	@Transactional(readOnly = true)
	public TimeFrame readNextTimeFrameByIdAndTime(long ruleId, DayOfWeek dayOfWeek, int minuteOfTheDay) {
		List<TimeFrame> timeFrames = repository.findAllTimeFramesForRule(ruleId);
		// Groups the rule's frames by weekday, so days without frames have no key in the map.
		Map<DayOfWeek, List<TimeFrame>> dayOfWeekToFrames = timeFrames.stream()
				.collect(Collectors.groupingBy(TimeFrame::getDayOfWeek));

		// find the frames of the closest day that has frames, starting with today
		List<TimeFrame> closestDayTimeFrames = findClosestDayTimeFrames(dayOfWeek, dayOfWeekToFrames);

		// at this point we have closest days frames,
		// return the earliest timeframe that has not been over yet

		TimeFrame next = closestDayTimeFrames.stream()
				.filter(timeFrame -> notOverYet(dayOfWeek, minuteOfTheDay, timeFrame))
				.min((o1, o2) -> o1.getStartMinuteOfTheDay() - o2.getStartMinuteOfTheDay()).orElse(null);
		// This fallback runs only when every frame of the closest day has ended, which can happen
		// only when that day is dayOfWeek itself, since frames on other days always pass
		// notOverYet. The search from the next day wraps around the week, so when only today has
		// frames, today's earliest frame is returned for the following week.
		if (next == null && !closestDayTimeFrames.isEmpty()) {
			next = findClosestDayTimeFrames(dayOfWeek.plus(1), dayOfWeekToFrames).stream()
					.min((o1, o2) -> o1.getStartMinuteOfTheDay() - o2.getStartMinuteOfTheDay()).orElse(null);
		}
		// Null only when the rule has no time frames at all.
		return next;
	}

	@Transactional
	public void checkRulesPriorities() {
		// Carries no security annotation. For each tool it appends the ids of its rules that are
		// missing from its priority list, keeping the existing order.
		List<Tool> tools = toolService.readAll();
		tools.forEach(tool -> {
			List<Long> rulesPriorities = tool.getRulesPriorities();
			// distinct keeps a rule that the query returns twice from being appended twice.
			List<Long> absentRuleIds = repository.findByAgentNameOrTool(tool.getName(), tool.getId()).stream()
					.map(ComplianceRule::getId)
					.filter(id -> !rulesPriorities.contains(id))
					.distinct()
					.collect(Collectors.toList());

			if (absentRuleIds.size() > 0) {
				List<Long> newOrder = new ArrayList<>(rulesPriorities);
				newOrder.addAll(absentRuleIds);
				// Example: priorities [4, 7] and found rules 4, 7, 9, 2 give the new order [4, 7,
				// 9, 2]; the list read here is passed alongside the new order.
				toolService.updateRulesPriorities(tool.getId(), rulesPriorities, newOrder);
			}
		});
	}


	private boolean notOverYet(DayOfWeek dayOfWeek, int minuteOfTheDay, TimeFrame timeFrame) {
		// Frames on other days always count as not over. A frame on the given day counts until its
		// end minute inclusive, so a frame ending at 600 still qualifies at minute 600.
		return dayOfWeek != timeFrame.getDayOfWeek()
				|| timeFrame.getEndMinuteOfTheDay() >= minuteOfTheDay;
	}

	private List<TimeFrame> findClosestDayTimeFrames(DayOfWeek dayOfWeek,
			Map<DayOfWeek, List<TimeFrame>> dayOfWeekToFrames) {
		// The early return is required because the loop below ends only when some day has frames.
		if (dayOfWeekToFrames.isEmpty()) {
			return Collections.emptyList();
		}
		List<TimeFrame> closestDayTimeFrames = dayOfWeekToFrames.get(dayOfWeek);
		// Walks forward one day at a time, wrapping from Sunday to Monday through DayOfWeek.plus.
		// Because the map is not empty, it stops within a week.
		if (closestDayTimeFrames == null) {
			DayOfWeek nextDay = dayOfWeek.plus(1);
			while (closestDayTimeFrames == null) {
				closestDayTimeFrames = dayOfWeekToFrames.get(nextDay);
				nextDay = nextDay.plus(1);
			}
		}
		return closestDayTimeFrames;
	}

	private void setModifierAndTime(ComplianceRule rule) {
		// The same logged-in user lookup also supplies the owner in create, so the creator is both
		// owner and last modifier.
		rule.setModifyUser(authorizationService.readLoggedInUser());
		rule.setModifyDate(timeService.readCurrentDate());
	}

	private List<ComplianceRule> sortByPriority(List<Tool> allTools, List<ComplianceRule> rule) {
		// Rules are keyed by id. A rule in no tool's priority list is left out, and a rule listed
		// by two tools appears twice.
		Map<Long, ComplianceRule> ruleIdToRule = rule.stream()
				.collect(Collectors.toMap(ComplianceRule::getId, Function.identity()));
		List<ComplianceRule> prioritizedRules = new ArrayList<>();
		for (Tool tool : allTools) {
			Collection<Long> rulesPriority = tool.getRulesPriorities();
			for (Long ruleId : rulesPriority) {
				ComplianceRule complianceRule = ruleIdToRule.get(ruleId);
				if (complianceRule != null) {
					prioritizedRules.add(complianceRule);
				}
			}
		}
		return prioritizedRules;
	}

}
