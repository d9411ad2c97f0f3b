/*
 * Reads, deletes and seeds policy rules, which pair a saved filter with an agent package and sort
 * by ascending priority. Most reads pass straight to the repository, while read(long) and delete
 * first ask the authorization service whether the user may manage the rule's agent. For the agent
 * named "vlink", either the top rule overall or the first rule whose saved filter matches
 * endpoints of a given core server can be picked. createOrUpdateBuiltInIfNeverExisted, once per
 * latest Branovia version, either creates a passive rule at priority 1 and pushes other passive
 * rules down, or repoints the existing system-user rule to the current built-in package.
 */
package com.branovia.core.policy.services;

import com.branovia.core.agentpackages.services.BranoviaAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.AgentService;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.policy.repositories.PolicyRuleRepository;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.PolicyRule;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.model.shared.PolicyRuleType;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class PolicyRuleServiceImpl implements PolicyRuleService {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Lowest priority value; lists are sorted ascending, so a new built-in rule comes first.
	 */
	private static final long DEFAULT_NEW_BUILT_IN_PRIORITY = 1;
	@Autowired
	private PolicyRuleRepository repository;
	@Autowired
	private TimeService timeService;
	@Autowired @Lazy
	private EndpointServerService endpointServerService;
	@Autowired
	private BranoviaAgentPackageService branoviaAgentPackageService;
	@Autowired
	private SavedFilterService savedFilterService;
	@Autowired
	private AuthorizationService authorizationService;
	@Autowired
	private ConfigurationService configurationService;
	@Autowired
	private AgentService agentService;
    @Autowired
    private ToolService toolService;
	@Autowired
    private LogService logService;
    @Autowired
    private SystemUserService systemUserService;

    
	@Transactional(readOnly = true)
	@PermitAll
	@Override
	public List<PolicyRule> readByAgentPackage(AgentPackage agentPackage) {
		return repository.findByAgentPackage(agentPackage);
	}

	@Transactional(readOnly = true)
	@PermitAll
	@Override
	public List<PolicyRule> readByStatusAndType(PolicyRuleStatus status, PolicyRuleType type) {
		return repository.findByStatusAndType(status, type);
	}

	@Transactional(readOnly = true)
    @PermitAll
    @Override
    public List<PolicyRule> read() {
        List<PolicyRule> result = Collections.emptyList();
        Collection<String> userAgents = toolService.readNames();
        // With no tool names the query is skipped and an immutable empty list is returned, so no
        // IN clause is built from an empty collection.
        if(!userAgents.isEmpty()) {
            result = repository.findByAgentNameInOrderByPriorityAsc(userAgents);
        }
        return result;
    }
	
	@Transactional(readOnly = true)
    @PermitAll
    @Override
    public List<PolicyRule> readAllBranoviaRules() {
        // Only the type is filtered, so passive rules of every agent are returned, not only those
        // of the "vlink" agent.
        return repository.findByTypeOrderByPriorityAsc(PolicyRuleType.PASSIVE);
    }

	@Transactional(readOnly = true)
	@PermitAll
	@Override
	public List<PolicyRule> readAllBySavedFilter(List<SavedFilter> savedFilters) {
		return repository.findBySavedFilterIn(savedFilters);
	}

	@PreAuthorize("hasAuthority('CREATE_EDIT_RULES')")
	@Override
	@Transactional
	public void delete(long id) {
		// A missing id is a silent no-op; the permission check runs before deletion, so a refused
		// user leaves the rule in place.
		PolicyRule policyRule = repository.findById(id).orElse(null);
		if(policyRule != null) {
		    verifyCanManage(policyRule);
			repository.delete(policyRule);
			// Logged after deletion from the in-memory entity, whose fields are still readable.
			logRuleDeleted(policyRule);
		}
	}

	@Transactional(readOnly = true)
	@PermitAll
	@Override
	public PolicyRule read(long id) {
		PolicyRule policyRule = repository.findById(id).orElse(null);
		if(policyRule == null) {
			if(logger.isDebugEnabled()) {
				logger.debug("Policy rule with id " + id + " was requested, but it doesn't exist");
			}
			// A missing rule raises EntityNotFoundException; readNotSecured is the variant that
			// returns null and skips the permission check.
			throw new EntityNotFoundException();
		}
		verifyCanManage(policyRule);
		return policyRule;
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public PolicyRule readNotSecured(long id) {
		return repository.findById(id).orElse(null);
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public PolicyRule readBranoviaTopPriorityByCoreServerId(String coreServerId) {
		// Rules come back in ascending priority, so the first whose saved filter, narrowed to this
		// core server, yields at least one endpoint id wins; with priorities 1 and 2 where only
		// the second matches, the second is returned.
		List<PolicyRule> allBranoviaRules = repository.findByAgentNameOrderByPriorityAsc("vlink");
		for (PolicyRule rule : allBranoviaRules) {
			JsonQuery query = getQuery(rule, coreServerId);
			Collection<?> ids = endpointServerService.readIds(query);
			if (ids.size() > 0)
				return rule;
		}
        // Reached when no rule matches, including when the agent has no rules at all.
        throw new IllegalStateException(Messages.message("service_branovia_rule_not_found"));
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public PolicyRule readBranoviaTopPriority() {
		// Same ascending order, so index 0 is the top-priority rule; null when the agent has none.
		List<PolicyRule> allBranoviaRules = repository.findByAgentNameOrderByPriorityAsc("vlink");
		if(!allBranoviaRules.isEmpty()) {
			return allBranoviaRules.get(0);
		}
		return null;
	}

	@Override
	@Transactional
	@PreAuthorize("hasAuthority('CREATE_EDIT_RULES')")
	public PolicyRule createOrUpdateBuiltInIfNeverExisted() {
		// Stays null when no agent is registered, when there is no built-in package, or when this
		// version was already handled.
		PolicyRule result = null;
		Agent latestBranovia = agentService.readLatestBranovia();
		if(latestBranovia != null) {
		    String latestBranoviaVersion = latestBranovia.getVersion();
            AgentPackage builtInPackage = branoviaAgentPackageService.readBuiltInNotSecured();
			// Runs once per latest Branovia version. A configuration flag keyed by that version
			// records completion, and it is written even when an existing rule was only updated.
			if(builtInPackage != null && !hadBuiltinSet(latestBranoviaVersion)) {
				// Looks up the rule whose creator is the system user; null leads to creation,
				// anything else to an update.
				PolicyRule existingBuiltInRule = readBuiltIn();
				if(existingBuiltInRule == null) {
					result = createBuiltIn(builtInPackage);
				} else {
					result = updateBuiltIn(builtInPackage, existingBuiltInRule);
				}
				configurationService.create(getBuiltInConfigurationKey(latestBranoviaVersion), "true");
			}
		} else {
		    logger.warn("There is no registered Branovia tool !");
		}
		return result;
	}
	
	@Transactional(readOnly = true)
    @PermitAll
	@Override
	public long countAll() {
		return repository.count();
	}
	
	private PolicyRule readBuiltIn() {
		return repository.findByCreateUser(systemUserService.readSystemUser());
	}

	/**
	 * Nothing is saved here: the rule was loaded inside the surrounding transaction, so JPA writes
	 * these changes at commit.
	 */
	private PolicyRule updateBuiltIn(AgentPackage builtInPackage, PolicyRule existingBuiltInRule) {
		existingBuiltInRule.setModifyUser(authorizationService.readLoggedInUser());
		existingBuiltInRule.setModifyDate(timeService.readCurrentDate());
		existingBuiltInRule.setAgentPackage(builtInPackage);
		if(logger.isDebugEnabled()) {
			logger.debug("Built in rule was updated to Branovia " + builtInPackage.getAgent().getVersion());
		}
		return existingBuiltInRule;
	}

	private PolicyRule createBuiltIn(AgentPackage builtInPackage) {
		SavedFilter outOfTheBoxSavedFilter = savedFilterService.readOutOfTheBoxSavedFilter();
		PolicyRule builtInRule = new PolicyRule();
		builtInRule.setSavedFilter(outOfTheBoxSavedFilter);
		builtInRule.setAgentPackage(builtInPackage);
		builtInRule.setPriority(DEFAULT_NEW_BUILT_IN_PRIORITY);
		builtInRule.setType(PolicyRuleType.PASSIVE);
		builtInRule.setStatus(PolicyRuleStatus.ENABLED);
		Date createDate = timeService.readCurrentDate();
		builtInRule.setCreateDate(createDate);
		builtInRule.setModifyDate(createDate);
		AppUser createUser = authorizationService.readLoggedInUser();
		builtInRule.setCreateUser(createUser);
		builtInRule.setModifyUser(createUser);
		// shift the existing passive rules down so the built-in rule comes first
		List<PolicyRule> policyRules = readAllBranoviaRules();
		// Priorities 1, 2, 3 become 2, 3, 4, leaving 1 free for the new rule; every passive rule
		// is shifted, whatever its agent.
		for (PolicyRule policyRule : policyRules) {
            policyRule.setPriority(policyRule.getPriority() + 1);
            repository.save(policyRule);
        }
		// Saved after the shift, so the new rule is the only one at priority 1.
		PolicyRule result = repository.save(builtInRule);
		if(logger.isDebugEnabled()) {
			logger.debug("New built in rule created for Branovia " + builtInPackage.getAgent().getVersion());
		}
		return result;
	}

	private boolean hadBuiltinSet(String version) {
		// Only whether the key exists counts; its stored value is never read.
		return configurationService.readByKey(getBuiltInConfigurationKey(version)) != null;
	}

	private String getBuiltInConfigurationKey(String version) {
	    // The version is appended with no separator: "3.2" gives
	    // "branovia.built.in.rule.was.created3.2".
	    return "branovia.built.in.rule.was.created" + version;
    }


    private void logRuleDeleted(PolicyRule rule) {
        SavedFilter savedFilter = rule.getSavedFilter();
        AgentPackage agentPackage = rule.getAgentPackage();

        // A rule missing its saved filter or agent package is deleted without any log entry.
        if(savedFilter != null && agentPackage != null){
            String message = "Policy rule removed: " + rule.toString();
            logger.info(message);
            logService.log(LogLevel.INFO, "Removed policy rule with package "
                        + agentPackage.getName()
                        + " for saved filter " + savedFilter.getName()
                        + ". (Rule number " + rule.getId()+")", null,authorizationService.readLoggedInUser());
        }
    }

	private void verifyCanManage(PolicyRule policyRule) {
	    // Permission is decided per agent name, taken from the rule's package, so all rules of one
	    // agent get the same outcome.
	    if(!authorizationService.canManageTools(policyRule.getAgentPackage().getAgent().getName())) {
            if(logger.isDebugEnabled()) {
                logger.debug("User " + authorizationService.readLoggedInUser().getUsername() + " is not "
                        + "permitted to manage policy rule " + policyRule);
            }
            throw new AccessDeniedException(Messages.message("gwtrpc_access_denied_error"));
        }
    }

	private JsonQuery getQuery(PolicyRule rule, String coreServerId) {
		SavedFilter savedFilter = rule.getSavedFilter();
		// Combines the saved filter's own filter with a JSON condition on coreid; for core server
		// id "c1" the extra condition is {"coreid":"c1"}.
		Filter filter = new Filter(savedFilter.getFilter(), "{\"coreid\":\""+coreServerId + "\"}");
		return new JsonQuery(filter);
	}

}
