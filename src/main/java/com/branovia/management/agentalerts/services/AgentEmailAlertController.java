/*
 * Serves REST endpoints under /experimental/agent-email-alerts that read, check, create and update
 * the email alert configured for a tool. Each handler passes the work to AgentEmailAlertService
 * and uses AgentEmailAlertConverter to map between entity and DTO. Create and update call validate
 * first, so a request with a bad address fails before the service saves anything or writes an
 * audit entry. Lookups and updates are keyed by the tool id in the path, not by the alert's own
 * id.
 */
package com.branovia.management.agentalerts.services;

import com.branovia.management.agentalerts.dtos.AgentEmailAlertDto;
import com.branovia.management.agentalerts.entities.AgentEmailAlert;
import com.branovia.utils.EmailValidatorUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/agent-email-alerts")
public final class AgentEmailAlertController {

    private static final String TOOL_ID = "/{toolId}";
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AgentEmailAlertService agentEmailAlertService;

    @Autowired
    private AgentEmailAlertConverter converter;

    @Autowired
    private EmailValidator emailValidator;

    @Autowired
    EmailValidatorUtils emailValidatorUtils;

    @RequestMapping(value = TOOL_ID, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<AgentEmailAlertDto> getAgentEmailAlertByToolId(@PathVariable Long toolId) {
        AgentEmailAlert agentEmailAlert = agentEmailAlertService.readByToolId(toolId);

        // A missing alert is raised as IllegalArgumentException instead of returning an empty
        // body, so callers that only need to know whether an alert exists should use the exists
        // endpoint below.
        if (agentEmailAlert == null) {
            throw new IllegalArgumentException("Agent email alert is not configured for tool id: " + toolId);
        }

        return new ResponseEntity<>(converter.convertToDto(agentEmailAlert), HttpStatus.OK);

    }

    /**
     * Answers {"exists": true} or {"exists": false} with status 200 in both cases, so probing an
     * unconfigured tool never raises the exception thrown by the plain GET.
     */
    @RequestMapping(value = TOOL_ID + "/exists", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<Map<String, Boolean>> isAgentEmailAlertExistsByToolId(@PathVariable Long toolId) {
        AgentEmailAlert agentEmailAlert = agentEmailAlertService.readByToolId(toolId);
        Map<String, Boolean> result = new HashMap<>();
        boolean resVal = false;
        if (agentEmailAlert != null) {
            resVal = true;
        }
        result.put("exists", resVal);

        return new ResponseEntity<Map<String, Boolean>>(result, HttpStatus.OK);

    }


    @RequestMapping(method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<AgentEmailAlertDto> createAgentEmailAlert(@RequestBody AgentEmailAlertDto agentEmailAlertDto) {

        validate(agentEmailAlertDto);

        AgentEmailAlert agentEmailAlert = agentEmailAlertService.create(converter.toEntity(agentEmailAlertDto));

        return new ResponseEntity<>(converter.convertToDto(agentEmailAlert), HttpStatus.CREATED);
    }


    @RequestMapping(value = TOOL_ID, method = RequestMethod.PUT, produces = "application/json")
    public ResponseEntity<AgentEmailAlertDto> updateAgentEmailAlert(@RequestBody AgentEmailAlertDto agentEmailAlertDto, @PathVariable Long toolId) {

        validate(agentEmailAlertDto);

        // The path tool id picks the record, and the service copies only the email list and the
        // flags from the body, so an id or toolId sent in the body cannot redirect the update to
        // another alert.
        AgentEmailAlert agentEmailAlert = agentEmailAlertService.updateByToolId(toolId, converter.toEntity(agentEmailAlertDto));

        return new ResponseEntity<>(converter.convertToDto(agentEmailAlert), HttpStatus.OK);
    }


    /**
     * Throws IllegalArgumentException for the first address that fails, so one bad entry rejects
     * the whole list.
     */
    private void validate(AgentEmailAlertDto agentEmailAlertDto) {

        String normalizedList = emailValidatorUtils.normalizeRawEmails(agentEmailAlertDto.getEmailList());

        String[] emails = normalizedList.split(";");
        for (String email : emails) {
            // The offending address is quoted in the message, and any addresses after it are not
            // checked.
            if (!emailValidator.isValid(email)) {
                throw new IllegalArgumentException("Email \"" + email + "\" is not a valid email address");
            }
        }

    }


}
