/*
 * Builds JPA Criteria specifications that limit policy rules to a set of agents, for the
 * repository's specification methods. Each agent becomes a name-and-version match, and the matches
 * are joined with OR.
 */
package com.branovia.core.policy.repositories;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.PolicyRule;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class PolicyRuleSpecificationFactory {

    public Specification<PolicyRule> hasAgents(final Collection<Agent> agents) {
        return new Specification<PolicyRule>() {

            @Override
            public Predicate toPredicate(Root<PolicyRule> root, CriteriaQuery<?> query, CriteriaBuilder cb) {

                Collection<Predicate> predicates = new ArrayList<>(agents.size());
                for (Agent agent : agents) {
                    predicates.add(createPredicateForAgent(root, cb, agent.getName(), agent.getVersion()));
                }
                // An empty agents collection gives a disjunction of zero predicates, which JPA
                // defines as false, so no rule matches.
                return cb.or(predicates.toArray(new Predicate[predicates.size()]));
            }
        };
    }

    /**
     * Name and version must both match, so a rule bound to another version of the same agent is
     * excluded.
     */
    private Predicate createPredicateForAgent(Root<PolicyRule> root, CriteriaBuilder cb, String agentName, String agentVersion) {
        return cb.and(cb.equal(root.get("agentPackage").get("agent").get("name"), agentName),
                cb.equal(root.get("agentPackage").get("agent").get("version"), agentVersion));
    }
}
