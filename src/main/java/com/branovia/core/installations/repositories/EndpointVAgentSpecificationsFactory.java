/*
 * Builds JPA criteria specifications for filtering virtual agent installations, to be passed to
 * the repository's specification executor. One narrows the results to a set of agents, each
 * matched on both name and version. Another narrows them to endpoint server ids, and a third
 * combines the two with AND.
 */
package com.branovia.core.installations.repositories;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.EndpointVagent;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class EndpointVAgentSpecificationsFactory {

    public Specification<EndpointVagent> hasAgentsAndEndpointServers(final Collection<Agent> agents,
        final Collection<Long> endpointServerIds) {
        return Specification.where(hasAgents(agents)).and(hasEndpointServers(endpointServerIds));
    }
    
    public Specification<EndpointVagent> hasAgents(final Collection<Agent> agents) {
        return new Specification<EndpointVagent>() {
            // Builds one name-and-version predicate per agent and ORs them, so an installation
            // matches if it fits any listed agent; with no agents, cb.or of zero predicates is
            // false and nothing matches.
            public Predicate toPredicate(Root<EndpointVagent> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                final Collection<Predicate> predicates = new ArrayList<Predicate>(agents.size());
                for(final Agent agent: agents) {
                    predicates.add(createPredicateForAgent(root, cb, agent.getName(), agent.getVersion()));
                }
                return cb.or(predicates.toArray(new Predicate[predicates.size()]));
            }
        };
    }
    
    public Specification<EndpointVagent> hasEndpointServers(final Collection<Long> endpointServers) {
        return new Specification<EndpointVagent>() {
            public Predicate toPredicate(Root<EndpointVagent> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Follows the endpointServer association to its id and tests whether that id is in
                // the given collection.
                return root.get("endpointServer").get("id").in(endpointServers);
            }
        };
    }
    
    private Predicate createPredicateForAgent(final Root<EndpointVagent> root, final CriteriaBuilder cb, 
        final String agentName, final String agentVersion) {
        // Both name and version must match; for example, an agent at version 2 does not match an
        // installation of the same name at version 1.
        return cb.and(cb.equal(root.get("agent").get("name"), agentName), cb.equal(root.get("agent").get("version"), agentVersion));
    }
}
