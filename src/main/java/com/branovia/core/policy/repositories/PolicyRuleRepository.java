/*
 * Spring Data JPA repository for policy rules, combining derived finders with two JPQL queries
 * that select rules by the name of the agent behind their agent package, sorted by ascending
 * priority. JpaSpecificationExecutor lets callers also pass Criteria specifications, such as those
 * built by the specification factory.
 */
package com.branovia.core.policy.repositories;

import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.PolicyRule;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.model.shared.PolicyRuleType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public  interface PolicyRuleRepository extends JpaRepository<PolicyRule, Long>, JpaSpecificationExecutor<PolicyRule> {

    /**
     * Spring Data expects at most one rule per creator here: none returns null, and more than one
     * makes the call fail with an IncorrectResultSizeDataAccessException.
     */
    PolicyRule findByCreateUser(AppUser user);

    List<PolicyRule> findBySavedFilter(SavedFilter savedFilter);

    List<PolicyRule> findByStatusAndType(PolicyRuleStatus status, PolicyRuleType type);

    List<PolicyRule> findByAgentPackage(AgentPackage agentPackage);

    List<PolicyRule> findBySavedFilterIn(List<SavedFilter> savedFilters);

    @Query("select p from PolicyRule p where p.agentPackage.agent.name = ?1 ORDER BY p.priority ASC")
    List<PolicyRule> findByAgentNameOrderByPriorityAsc(String agentName);

    @Query("select p from PolicyRule p where p.agentPackage.agent.name in ?1 ORDER BY p.priority ASC")
    List<PolicyRule> findByAgentNameInOrderByPriorityAsc(Collection<String> agentNames);

    List<PolicyRule> findByTypeOrderByPriorityAsc(PolicyRuleType type);
}
