/*
 * Creates and deletes the link rows that attach a health script, with its run interval and start
 * delay, to an agent package. Deletion walks a given list and removes only the entries that also
 * appear in the source package's own list. Matching uses List.indexOf, so it goes by equals.
 */
package com.branovia.dao;

import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.HealthScript;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class AgentPackageHealthTestScriptDao extends BaseEntityDao<AgentPackageHealthScript, Long> {

	@Override
	public Class<AgentPackageHealthScript> getBaseEntity() {
		return AgentPackageHealthScript.class;
	}

	public AgentPackageHealthScript create(AgentPackage agentPackage, HealthScript healthScript,
			int healthScriptInteval, int healthScriptStartDelay) {
		AgentPackageHealthScript agentPackageHealthScript = new AgentPackageHealthScript();
		agentPackageHealthScript.setAgentPackage(agentPackage);
		agentPackageHealthScript.setHealthTestScript(healthScript);
		agentPackageHealthScript.setHealthTestScriptInterval(healthScriptInteval);
		agentPackageHealthScript.setHealthScriptStartDelay(healthScriptStartDelay);
		persist(agentPackageHealthScript);
		return agentPackageHealthScript;
	}

	public void deleteAllRelatedHealthTestScriptForSpecifiedAgentPackage(AgentPackage agentPackage) {
		// The package's own list is passed as both source and candidates, so each entry is matched
		// against that same list and deleted.
		deleteAgentPackageHealthTestScripts(agentPackage, agentPackage.getAgentPackageHealthTestScripts());
	}
	
	public void deleteAgentPackageHealthTestScripts(AgentPackage sourcePackage,
			List<AgentPackageHealthScript> agentPackageHealthTestScripts) {
		
		List<AgentPackageHealthScript> sourceAgentPackageHealthTestScripts = sourcePackage.getAgentPackageHealthTestScripts();
		
		for (AgentPackageHealthScript currentAgentPackageHealthTestScript : agentPackageHealthTestScripts) {
			// The entity deleted is the one the source package holds at the matched index, not the
			// candidate object. Candidates absent from the source list are skipped.
			int index = sourceAgentPackageHealthTestScripts.indexOf(currentAgentPackageHealthTestScript);
			if (index >= 0) {
				AgentPackageHealthScript existingHealthTestScript = sourceAgentPackageHealthTestScripts.get(index);
				delete(existingHealthTestScript);
			}				
			
		}
	}

}
