/*
 * Creates, reads and updates agent email alerts inside Spring transactions. Reads go straight to
 * the repository by tool id. An update first loads the stored alert and throws
 * EntityNotFoundException if there is none. Create and update both stamp the logged-in user and
 * the current time, save, and then write an audit message that names the tool. The tool name is
 * looked up through ToolService only after save, and any error from that lookup reaches the
 * caller.
 */
package com.branovia.management.agentalerts.services;

import com.branovia.core.agents.services.ToolService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.agentalerts.entities.AgentEmailAlert;
import com.branovia.management.agentalerts.repositories.AgentEmailAlertRepository;
import com.branovia.model.AppUser;

import java.util.Date;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AgentEmailAlertServiceImpl implements AgentEmailAlertService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AgentEmailAlertRepository agentEmailAlertRepository;

    @Autowired
    private TimeService timeService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private LogService logService;

    @Autowired
    private ToolService toolService;

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public AgentEmailAlert readByToolId(long toolId) {

        // Returns whatever the repository yields, null included. The controller relies on null to
        // answer its exists check.
        return agentEmailAlertRepository.findByToolId(toolId);
    }


    /**
     * Turns a missing alert into EntityNotFoundException, with a warning logged first.
     * updateByToolId calls it so that an unknown tool id fails instead of being saved as a new
     * row.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public AgentEmailAlert readByToolIdAndVerifyExistence(long toolId) {

        AgentEmailAlert result = agentEmailAlertRepository.findByToolId(toolId);


        if (result == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("Failed to retrieve agent alert with tool id " + toolId);
            }
            throw new EntityNotFoundException("agent email alert with tool id " + toolId + " was not found");
        }

        return result;
    }


    @Override
    @PermitAll
    @Transactional
    public AgentEmailAlert create(AgentEmailAlert agentEmailAlert) {

        // The audit fields are set before save, so they are stored along with the row.
        setModificationTimeAndUser(agentEmailAlert);

        AgentEmailAlert emailAlert = agentEmailAlertRepository.save(agentEmailAlert);

        // Audits the saved entity, so the tool name is resolved from the tool id that was actually
        // stored.
        createLogEntry(emailAlert);

        return emailAlert;

    }


    @Override
    @PermitAll
    @Transactional
    public AgentEmailAlert updateByToolId(long toolId, AgentEmailAlert agentEmailAlertUpdated) {

        AgentEmailAlert persisted = readByToolIdAndVerifyExistence(toolId);

       // Only the email list and the five flags are copied. The incoming id, toolId and audit
       // fields are ignored, so the record is always the one found for the path tool id.
       persisted.setEmailList(agentEmailAlertUpdated.getEmailList())
               .setAuditEnabled(agentEmailAlertUpdated.isAuditEnabled())
               .setErrorEnabled(agentEmailAlertUpdated.isErrorEnabled())
               .setInfoEnabled(agentEmailAlertUpdated.isInfoEnabled())
               .setWarningEnabled(agentEmailAlertUpdated.isWarningEnabled())
               .setEnabled(agentEmailAlertUpdated.isEnabled());


        // Stamping comes after the copy, so the saved alert records who made this update and when.
        setModificationTimeAndUser(persisted);

        AgentEmailAlert agentEmailAlert = agentEmailAlertRepository.save(persisted);

        createLogEntry(agentEmailAlert);

        return agentEmailAlert;
    }


    /**
     * The time comes from TimeService and the user from AuthorizationService.readLoggedInUser, not
     * from values carried on the incoming alert.
     */
    private void setModificationTimeAndUser(AgentEmailAlert agentEmailAlert) {
        Date now = timeService.readCurrentDate();
        AppUser user = authorizationService.readLoggedInUser();
        agentEmailAlert.setModifiedBy(user);
        agentEmailAlert.setModificationTime(now);
    }

    private String resolveToolNameById(Long toolId) {

        return toolService.readByIdAndVerifyExistence(toolId).getName();
    }


    private void createLogEntry(AgentEmailAlert agentEmailAlert) {
        // For a tool named X, the message reads "Email alert configuration for X changed".
        logService.auditByLoggedInUser(String.format("Email alert configuration for %s changed", this.resolveToolNameById(agentEmailAlert.getToolId())));
    }
}
