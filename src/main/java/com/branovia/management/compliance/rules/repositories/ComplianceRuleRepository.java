package com.branovia.management.compliance.rules.repositories;

import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.TimeFrame;
import com.branovia.model.AppUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Spring Data builds each query below from its method name, so renaming a method changes the query
 * it runs.
 */
public interface ComplianceRuleRepository extends JpaRepository<ComplianceRule, Long> {

	List<ComplianceRule> findByName(String name);

	List<ComplianceRule> findByEnabledFalse();
	
	List<ComplianceRule> findByEnabledTrue();
	
	/**
	 * Rules that are enabled but have no scheduler are left out.
	 */
	List<ComplianceRule> findByEnabledTrueAndSchedulerNotNull();
	
	List<ComplianceRule> findByFilterId(Long filterId);
	
	List<ComplianceRule> findByAgentPackageId(Long id);
	
	List<ComplianceRule> findByAgentPackageIdAndEnabledTrue(Long id);
		
	List<ComplianceRule> findByToolId(Long id);
	
	/**
	 * Will return a list of enabled rules, both those that are bound to the specified compliance service, or those that are applied for
	 * the specified tool.
	 * 
	 * @param id The id of the service
	 * @param toolId The id of the tool to whom the service belongs.
	 */
	@Query(nativeQuery=true, value="Select r.* from compliance_rules r where r.enabled = true AND ((r.agent_package_id = ?1 and r.applied_for = 'SERVICE') or (r.tool_id = ?2 and r.applied_for = 'TOOL'))")
	List<ComplianceRule> findEnabledByAgentOrTool(Long id, Long toolId);
		
	/**
	 * Will return a list of rules, both those that are bound to a compliance service of the specified agent, or those that are applied for
	 * the specified tool.
	 * 
	 * @param agentName The name of the agent of the service
	 * @param toolId The id of the tool.
	 */
	@Query(nativeQuery=true, value="Select r.* from compliance_rules r left join agent_package ap on ap.id = r.agent_package_id where (ap.agent_name = ?1 and r.applied_for = 'SERVICE') or (r.tool_id = ?2 and r.applied_for = 'TOOL')")
	List<ComplianceRule> findByAgentNameOrTool(String agentName, Long toolId);

	List<ComplianceRule> findByOwner(AppUser user);	

	/**
	 * Each row is {id, name}. Ids that match no rule produce no row, so callers must allow for
	 * missing names.
	 */
	@Query("SELECT rule.id, rule.name from ComplianceRule rule where rule.id in ?1")
	List<Object[]> findNamesByIdIn(Long... ruleIds);
	
	long countByName(String name);
	
	/**
	 * The inner joins mean a rule without a scheduler, or one whose scheduler has no time frames,
	 * gives an empty list.
	 */
	@Query("select frames from ComplianceRule rule join rule.scheduler scheduler join scheduler.timeFrames frames where rule.id = ?1 ")
	List<TimeFrame> findAllTimeFramesForRule(long ruleId);
}
