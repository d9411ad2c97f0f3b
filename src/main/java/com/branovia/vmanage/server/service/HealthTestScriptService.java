/*
 * Serves health scripts from the DAO but hides any script whose agent the logged-in user may not
 * manage, using canManageTools on the agent's name. Single reads go through get, which turns an
 * unpermitted script into null, and list reads go through filterUnpermittedHealthScripts, which
 * drops such scripts, so reads never raise a permission error. Save and delete need the
 * MANAGE_LIBRARY authority and pass an agent check on the incoming script. Both then load the
 * stored script through get, so a script the user cannot see counts as absent: save denies access
 * and delete does nothing.
 */
package com.branovia.vmanage.server.service;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.dao.HealthTestScriptDao;
import com.branovia.model.HealthScript;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HealthTestScriptService {


	@Autowired
	private HealthTestScriptDao healthTestScriptDao;

	
    @Autowired
    private TimeService timeService;

    @Autowired
    private AuthorizationService authorizationService;
	

	@Transactional(readOnly = true)
	public HealthScript get(Long id) {
		if (id == null) {
			return null;
		} else {
			HealthScript healthScript = healthTestScriptDao.get(id);
			// A missing row and a script on an agent the user cannot manage both give null, so
			// callers cannot tell the two cases apart.
			return healthScript != null && authorizationService.canManageTools(healthScript.getAgent().getName()) ? healthScript : null ;
		}
	}

	@Transactional(readOnly = true)
	public List<HealthScript> getAllHealthTestScripts() {
		List<HealthScript> healthScriptList = healthTestScriptDao.getAll();
		// The DAO returns all rows and permission is filtered in memory, so the result can be
		// shorter than the stored list or empty.
		return filterUnpermittedHealthScripts(healthScriptList);
	}


	@Transactional(readOnly = false)
	@PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
	public HealthScript saveHealthTestScripts(HealthScript sourceHealthTestScript) {
        // This checks the incoming agent only; for an update, the get call below also checks the
        // stored script's agent, so moving a script to another agent needs permission on both.
        if (!authorizationService.canManageTools(sourceHealthTestScript.getAgent().getName())) {
            throw new AccessDeniedException(Messages.message("service_not_enough_permissions", authorizationService.readLoggedInUser().getUsername()));
        }

        // The update date comes from the server's time service, not from the caller's object.
        sourceHealthTestScript.setUpdateDate(timeService.readCurrentDate());
        if (sourceHealthTestScript.getUser()==null){
            throw new IllegalArgumentException("User must not be null");
        }

        HealthScript newHealthTestScript;
		// An id means update, and the stored entity is loaded and overwritten field by field. No
		// id means the incoming object itself is created.
		if (sourceHealthTestScript.getId() != null) {
			HealthScript targetHealthTestScript = get(sourceHealthTestScript.getId());
			// Null here covers both an unknown id and a stored script the user may not manage, and
			// both give the same access-denied error.
			if (targetHealthTestScript == null) {
				throw new AccessDeniedException(Messages.message("service_not_enough_permissions", authorizationService.readLoggedInUser().getUsername()));
			}
            copyHealthTestScript(sourceHealthTestScript, targetHealthTestScript);
            newHealthTestScript = healthTestScriptDao.update(targetHealthTestScript);
		} else {
			newHealthTestScript = healthTestScriptDao.create(sourceHealthTestScript);
		}
		return newHealthTestScript;
	}

    @Transactional(readOnly = true)
    public List<HealthScript> getAllHealthTestScriptsByName(String scriptName) {
        List<HealthScript> res = healthTestScriptDao.getHealthTestScriptsByScriptName(scriptName);
        return filterUnpermittedHealthScripts(res);
    }

    /**
     * The id is kept from the stored script; only the fields below are replaced.
     */
    private void copyHealthTestScript(HealthScript sourceHealthTestScript, HealthScript targetHealthTestScript) {
        targetHealthTestScript.setAgent(sourceHealthTestScript.getAgent());
        targetHealthTestScript.setAgentPackageHealthTestScripts(sourceHealthTestScript.getAgentPackageHealthScripts());
        targetHealthTestScript.setComment(sourceHealthTestScript.getComment());
        targetHealthTestScript.setContent(sourceHealthTestScript.getContent());
        targetHealthTestScript.setUser(sourceHealthTestScript.getUser());
        targetHealthTestScript.setFileName(sourceHealthTestScript.getFileName());
        targetHealthTestScript.setName(sourceHealthTestScript.getName());
        targetHealthTestScript.setOs(sourceHealthTestScript.getOs());
    }

    /**
     * Returns the permitted health test scripts for the agent's name and version, or null when no agent is given.
     */
    @Transactional(readOnly = true)
    public List<HealthScript> findHealthTestScriptsForSpecifiedAgent(Agent agent) {
        // A null agent gives null rather than an empty list, so callers must check for null before
        // iterating.
        if(agent == null) {
            return null;
        }
		List<HealthScript> unFilteredHealthScripts = healthTestScriptDao.getHealthTestScriptsByAgentNameAndVersion(agent.getName(), agent.getVersion());
        return filterUnpermittedHealthScripts(unFilteredHealthScripts);
    }

    @Transactional(readOnly = false)
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void deleteHealthTestScript(HealthScript sourceHealthTestScript) {
        if (!authorizationService.canManageTools(sourceHealthTestScript.getAgent().getName())) {
            throw new AccessDeniedException(Messages.message("service_not_enough_permissions", authorizationService.readLoggedInUser().getUsername()));
        }

		// Re-reading through get means an unknown or unpermitted id is quietly skipped. Only the
		// stored entity, not the caller's object, goes to the DAO.
		HealthScript healthTestScriptToDelete = get(sourceHealthTestScript.getId());
        if (healthTestScriptToDelete!=null) {
            healthTestScriptDao.deleteHealthTestScript(healthTestScriptToDelete);
		}
	}

    private List<HealthScript> filterUnpermittedHealthScripts(Collection<HealthScript> healthScripts) {
        // Keeps only scripts whose agent the logged-in user may manage, preserving order. The
        // result is an immutable Guava list.
        return FluentIterable.from(healthScripts).filter(new Predicate<HealthScript>() {
            @Override
            public boolean apply(HealthScript healthScript) {
                // This runs once per script while toList builds the result, so a list of n scripts
                // makes n authorization checks.
                return authorizationService.canManageTools(healthScript.getAgent().getName());
            }
        }).toList();
    }
}
