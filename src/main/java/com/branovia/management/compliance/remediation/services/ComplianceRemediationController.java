/*
 * Exposes a POST endpoint that forces remediation of a compliance rule's open exceptions,
 * optionally narrowed to one server. A request goes through rule validation, an audit entry, an
 * optional server check, an exception search by rule and server, and the remediation service; the
 * task items of the returned activities then get priority 10. Invalid input is reported by the
 * private helpers throwing IllegalArgumentException, and they all run before any remediation
 * starts.
 */
package com.branovia.management.compliance.remediation.services;

import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.compliance.exceptions.entities.ComplianceException;
import com.branovia.management.compliance.exceptions.services.ComplianceExceptionService;
import com.branovia.management.compliance.remediation.dtos.RemediationDto;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.services.ComplianceRuleService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/compliance/remediation")
public final class ComplianceRemediationController {

    @Autowired
    private AgentTaskItemService agentTaskItemService;

    @Autowired
    private ComplianceRemediationService complianceRemediationService;

    @Autowired
    private ComplianceExceptionService complianceExceptionService;

    @Autowired
    private ComplianceRuleService complianceRuleService;

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private LogService logService;

    /**
     * Returns 200 with a text message both when nothing was remediated and when remediation was
     * triggered, so callers tell the two apart only by the message.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<String> create(@RequestBody RemediationDto remediationDto) {

        ComplianceRule complianceRule = validateRemediationDtoAndReturnComplianceRule(remediationDto);

        // The audit entry is written after the rule checks but before the server check, so a
        // request rejected for its server is still audited.
        logService.auditByLoggedInUser("Force policy execution for rule '" + remediationDto.getRuleName() + "' has been triggred via API");
        Long ruleId = complianceRule.getId();
        // A null server name leaves serverId null, which makes the exception query match the rule
        // on every server.
        Long serverId = remediationDto.getServerName() == null ? null : verifyAndGetServerIdByName(remediationDto.getServerName());

        JsonQuery exceptionQuery = resolveExceptionQuery(ruleId, serverId);

        SearchResult<ComplianceException> exceptionSearchResult = complianceExceptionService.search(exceptionQuery);

        List<ComplianceException> exceptions = exceptionSearchResult.getResults();

        // An empty search result is not an error; the caller is told to run evaluation first.
        if (exceptions.isEmpty()) {
            return new ResponseEntity("rule " + remediationDto.getRuleName() + " had no open exception that are fixable. consider running evaluation first", HttpStatus.OK);
        }

        List<Long> exceptionIdList = exceptions.stream().map(ComplianceException::getId).collect(Collectors.toList());

        // The service throws if any id it is given no longer resolves to an exception; the
        // activities it returns are what the priority loop below walks.
        List<Activity> createdActivities = complianceRemediationService.remediate(exceptionIdList.toArray(new Long[exceptionIdList.size()]));

        // set priority 10 on every task item of the created activities
        List<Long> tasksItemsIds = new ArrayList<>();
        // Ids are gathered first and priorities set afterwards, one service call per item; an
        // activity with no tasks, or a task with no items, adds nothing.
        for (Activity activity : createdActivities) {
            for (AgentTask agentTask : activity.getTasks()) {
                for (AgentTaskItem taskItem : agentTask.getItems()) {
                    tasksItemsIds.add(taskItem.getId());
                }
            }
        }

        for (Long itemId : tasksItemsIds) {
            agentTaskItemService.setItemPriority(itemId, 10L);
        }

        return new ResponseEntity("remediation for rule " + remediationDto.getRuleName() + " triggered successfully", HttpStatus.OK);
    }

    /**
     * Builds an AND of equality filters sorted by ascending id, e.g. rule 7 and server 3 give
     * ruleId = 7 and serverId = 3; with a null server only the rule filter is used.
     */
    private JsonQuery resolveExceptionQuery(Long ruleId, Long serverId) {

        List<String> queries = new ArrayList<String>();
        queries.add(mongoStyleQueryUtil.eq("ruleId", ruleId));

        if (serverId != null) {
            queries.add(mongoStyleQueryUtil.eq("serverId", serverId));
        }

        return jsonQueryConverter.toJsonQuery(new PageRequestDto().setSort("id:asc"), mongoStyleQueryUtil.and(queries.toArray(new String[queries.size()])));
    }

    private Long verifyAndGetServerIdByName(String serverName) {

        JsonQuery serverNameQuery = jsonQueryConverter.toJsonQuery(new PageRequestDto().setSort("name:asc"), mongoStyleQueryUtil.equalsTo("name", serverName));
        SearchResult<EndpointServer> result = endpointServerService.search(serverNameQuery);

        List<EndpointServer> endpointServers = result.getResults();

        if (endpointServers == null || endpointServers.isEmpty()) {
            throw new IllegalArgumentException("server with name " + serverName + " could not be found");
        }

        // If several servers match the name, only the first result is checked and used.
        EndpointServer endpointServer = endpointServers.get(0);
        // Any power state other than ON, including null, rejects the server; of the statuses only
        // INVALID_CREDENTIALS is rejected here.
        if (endpointServer.getPowerState() != EndpointServerPowerState.ON) {
            throw new IllegalArgumentException("server with name " + serverName + " is powered off and can not be remediated");
        }

        if (endpointServer.getStatus() == EndpointServerStatus.INVALID_CREDENTIALS) {
            throw new IllegalArgumentException("server with name " + serverName + " has invalid credentials and can not be remediated");
        }

        return endpointServer.getId();
    }

    /**
     * Checks field shapes before any lookup: ruleName must be non-blank, and serverName may be
     * absent but not blank, e.g. "  " is rejected while null means all servers.
     */
    private ComplianceRule validateRemediationDtoAndReturnComplianceRule(RemediationDto remediationDto) {

        if (remediationDto.getRuleName() == null || remediationDto.getRuleName().trim().isEmpty()) {
            throw new IllegalArgumentException("ruleName field could not be empty");
        }

        if (remediationDto.getServerName() != null) {
            if (remediationDto.getServerName().trim().isEmpty()) {
                throw new IllegalArgumentException("serverName field could not be empty string");
            }
        }

        // A rule that exists but is disabled is rejected, so this endpoint never force-remediates
        // a disabled rule.
        ComplianceRule complianceRule = complianceRuleService.readByNameAndVerifyExistence(remediationDto.getRuleName());
        if (!complianceRule.isEnabled()) {
            throw new IllegalArgumentException("rule " + complianceRule.getName() + " is disable");
        }

        return complianceRule;
    }
}
