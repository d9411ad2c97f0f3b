/*
 * Looks up and creates AgentPackage rows keyed by the agent's name and version, the package name
 * and its revision. Lookups are criteria queries that navigate the agent path.
 * findByAgentWithMaxRevision adds an in-memory pass that keeps one package per name. Creation goes
 * through a private guard that rejects entities already carrying an id, then sets both date fields
 * from a single clock reading.
 */
package com.branovia.dao;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.CustomConfigType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AgentPackageDao extends BaseEntityDao<AgentPackage, Long>{
	
	@Autowired
	private TimeService timeService;
	
	@Override
	public Class<AgentPackage> getBaseEntity() {
		return AgentPackage.class;
	}
	
	public List<AgentPackage> findByAgent(String agentName, String agentVersion){
        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentPackage> criteria = builder.createQuery(AgentPackage.class);
        Root<AgentPackage> root = criteria.from(AgentPackage.class);
        criteria.where(builder.and(
        		builder.equal(root.get("agent").get("name"), agentName),
        		builder.equal(root.get("agent").get("version"), agentVersion)));
        TypedQuery<AgentPackage> query = this.em.createQuery(criteria);
        
        return query.getResultList();
	}
	
	public List<AgentPackage> findByAgentWithMaxRevision(String agentName, String agentVersion){
		List<AgentPackage> result = new ArrayList<AgentPackage>();
		
        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentPackage> criteria = builder.createQuery(AgentPackage.class);
        Root<AgentPackage> root = criteria.from(AgentPackage.class);
        criteria.where(builder.and(
        		builder.equal(root.get("agent").get("name"), agentName),
        		builder.equal(root.get("agent").get("version"), agentVersion)));
        // Sorting by name and then revision descending groups the rows of each package name
        // together, with the highest revision at the top of its group.
        criteria.orderBy(builder.desc(root.get("name")),builder.desc(root.get("revision")));
        
        TypedQuery<AgentPackage> query = this.em.createQuery(criteria);
        List<AgentPackage> agentPackages = query.getResultList();
        
        String uniqueAgentPackageName = "";
        // The tracked name holds the last name kept, and a row is added only when its name differs
        // from it. Because the list is sorted by name, only the first row of each group survives.
        // Example: sorted rows (b,2), (b,1), (a,3) yield (b,2) and (a,3).
        for (AgentPackage agentPackage : agentPackages) {
        	if (!uniqueAgentPackageName.equals(agentPackage.getName())) {
        		result.add(agentPackage);
        		uniqueAgentPackageName = agentPackage.getName();
        	}
		}	
        return result;
	}
	
	public List<AgentPackage> find(Agent agent, String packageName){
        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentPackage> criteria = builder.createQuery(AgentPackage.class);
        Root<AgentPackage> root = criteria.from(AgentPackage.class);
        // A null agent is not dereferenced; null is passed as the value of both agent conditions
        // instead.
        criteria.where(builder.and(
        		builder.equal(root.get("agent").get("name"), agent != null ? agent.getName() : null),
        		builder.equal(root.get("agent").get("version"), agent != null ? agent.getVersion() : null),
        		builder.equal(root.get("name"), packageName)
        		));
        TypedQuery<AgentPackage> query = this.em.createQuery(criteria);
        return query.getResultList();
	}

	public AgentPackage create(String name,
			String revision,
			CustomConfigType customConfigType, String comment, 
			String agentName, String agentVersion, 
			AppUser user,
			OrchestrationScript orchestrationScript,
			EndpointServer backend,
			String backendPolicyGroup,
			Long orchestrationDelayInSecs,
			String orchestrationDescription){
		
		AgentPackage agentPackage = new AgentPackage();
		agentPackage.setName(name);
		agentPackage.setRevision(revision);
		agentPackage.setCustomConfigType(customConfigType);
		agentPackage.setComment(comment);
		// When agentName is null the package gets no agent at all, and agentVersion is ignored.
		Agent agent = null;
		if (agentName != null){
			agent = new Agent();
			agent.setName(agentName);
			agent.setVersion(agentVersion);
		}
		agentPackage.setAgent(agent);
		agentPackage.setCreateUser(user);
		// Using one clock reading for both fields means a new package starts with equal create and
		// update dates.
		Date date = timeService.readCurrentDate();
		agentPackage.setCreateDate(date);
		agentPackage.setUpdateDate(date);
		agentPackage.setBackend(backend);
		agentPackage.setBackendPolicyGroup(backendPolicyGroup);
		agentPackage.setOrchestrationDelayInSecs(orchestrationDelayInSecs);
		agentPackage.setOrchestrationDescription(orchestrationDescription);				
		agentPackage.setOrchestrationScript(orchestrationScript);
						
		return create(agentPackage);
	}
	
	public AgentPackage find(String agentName, String agentVersion, String name, String revision){
        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentPackage> criteria = builder.createQuery(AgentPackage.class);
        Root<AgentPackage> root = criteria.from(AgentPackage.class);
        criteria.where(builder.and(
        		builder.equal(root.get("agent").get("name"), agentName),
        		builder.equal(root.get("agent").get("version"), agentVersion),
        		builder.equal(root.get("name"), name),
        		builder.equal(root.get("revision"), revision)
        		));
        TypedQuery<AgentPackage> query = this.em.createQuery(criteria);
        
        AgentPackage result = null;
        
        // When nothing matches, getSingleResult throws NoResultException, which is caught so the
        // method returns null. More than one match is not caught and propagates as
        // NonUniqueResultException.
        try {
        	result = query.getSingleResult();
        } catch(NoResultException nre){
        	//ignore
        }
        
        return result;
	}
			
	private AgentPackage create(AgentPackage agentPackage){
		// This guard keeps the path insert-only: an entity that already has an id is rejected
		// before persist is reached.
		if (agentPackage.getId() != null){
			throw new IllegalArgumentException("id must be null");
		}
		super.persist(agentPackage);
		return agentPackage;
	}
}
