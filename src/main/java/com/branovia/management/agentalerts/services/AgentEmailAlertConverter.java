/*
 * Maps agent email alerts between the JPA entity and the DTO used by the REST layer. convertToDto
 * copies every field and flattens the audit data: the modifying user becomes a display name and
 * the modification time becomes epoch milliseconds. toEntity copies the id, the tool id, the email
 * list and the enable flags, but no audit fields, because the service sets those when it saves.
 */
package com.branovia.management.agentalerts.services;

import com.branovia.management.agentalerts.dtos.AgentEmailAlertDto;
import com.branovia.management.agentalerts.entities.AgentEmailAlert;
import com.branovia.model.AppUser;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class AgentEmailAlertConverter {


    public AgentEmailAlertDto convertToDto(AgentEmailAlert agentEmailAlert) {

        AppUser appUser = agentEmailAlert.getModifiedBy();
        Date modificationTime = agentEmailAlert.getModificationTime();

        // Joins first and last name with one space, so first name "A" and last name "B" give "A
        // B". An alert with no modifier gets null instead of the string "null null".
        String modifiedByFullName = appUser != null ? appUser.getFirstName() + " " + appUser.getLastName() : null;
        // Date.getTime gives milliseconds since the epoch, and a missing time stays null.
        Long modifiedTime = modificationTime != null ? modificationTime.getTime() : null;


        return new AgentEmailAlertDto()
                .setId(agentEmailAlert.getId())
                .setToolId(agentEmailAlert.getToolId())
                .setEmailList(agentEmailAlert.getEmailList())
                .setEnabled(agentEmailAlert.isEnabled())
                .setAuditEnabled(agentEmailAlert.isAuditEnabled())
                .setErrorEnabled(agentEmailAlert.isErrorEnabled())
                .setInfoEnabled(agentEmailAlert.isInfoEnabled())
                .setWarningEnabled(agentEmailAlert.isWarningEnabled())
                .setModifiedBy(modifiedByFullName)
                .setModificationTime(modifiedTime);
    }


    /**
     * modifiedBy and modificationTime stay unset here. The service stamps them during create and
     * update.
     */
    public AgentEmailAlert toEntity(AgentEmailAlertDto agentEmailAlertDto) {

        return new AgentEmailAlert()
                .setId(agentEmailAlertDto.getId())
                .setToolId(agentEmailAlertDto.getToolId())
                .setEmailList(agentEmailAlertDto.getEmailList())
                .setEnabled(agentEmailAlertDto.isEnabled())
                .setAuditEnabled(agentEmailAlertDto.isAuditEnabled())
                .setErrorEnabled(agentEmailAlertDto.isErrorEnabled())
                .setInfoEnabled(agentEmailAlertDto.isInfoEnabled())
                .setWarningEnabled(agentEmailAlertDto.isWarningEnabled());
    }


}
