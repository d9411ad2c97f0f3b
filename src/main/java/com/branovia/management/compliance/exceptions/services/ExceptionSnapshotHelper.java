/*
 * Builds a ComplianceExceptionSnapshot from an endpoint server and a compliance rule.
 * createSnapshot assembles a SnapshotDto from two private builders: one copies the server's
 * properties, and the other copies the rule together with its owner, smart group, condition,
 * severity and optional agent package. It then serializes the DTO to JSON with the injected mapper
 * and stores that as the snapshot content. A few names and identifiers are also copied into
 * separate snapshot fields. The three enum converters map entity enums onto snapshot enums one
 * constant at a time, pass null through, and throw on any constant they do not list.
 */
package com.branovia.management.compliance.exceptions.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.management.compliance.exceptions.dtos.snapshots.ComplianceConditionSnapshotDto;
import com.branovia.management.compliance.exceptions.dtos.snapshots.ComplianceSeveritySnapshotDto;
import com.branovia.management.compliance.exceptions.dtos.snapshots.EndpointSnapshotDto;
import com.branovia.management.compliance.exceptions.dtos.snapshots.ManagementServiceSnapshotDto;
import com.branovia.management.compliance.exceptions.dtos.snapshots.ManagementToolSnapshotDto;
import com.branovia.management.compliance.exceptions.dtos.snapshots.RuleSnapshotDto;
import com.branovia.management.compliance.exceptions.dtos.snapshots.SmartGroupSnapshotDto;
import com.branovia.management.compliance.exceptions.dtos.snapshots.SnapshotDto;
import com.branovia.management.compliance.exceptions.dtos.snapshots.UserSnapshotDto;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionSnapshot;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.management.compliance.rules.entities.ComplianceSeverity;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointServer;

import javax.annotation.Resource;

import jodd.bean.BeanCopy;
import jodd.bean.BeanUtil;

import org.springframework.stereotype.Component;

@Component
public class ExceptionSnapshotHelper {

    /**
     * The mapper is injected by bean name, so a bean named noNullsMapper must exist, and its
     * configuration decides how the snapshot JSON is written.
     */
    @Resource(name = "noNullsMapper")
    private ObjectMapper objectMapper;

    /**
     * Both arguments must be non-null: the server is dereferenced for its host name, IPs and name,
     * and the rule is dereferenced here and throughout createRuleSnapshotDto.
     */
    ComplianceExceptionSnapshot createSnapshot(EndpointServer server, ComplianceRule complianceRule) {
        ComplianceExceptionSnapshot snapshot = new ComplianceExceptionSnapshot();

        SnapshotDto snapshotDto = new SnapshotDto()
                .setServer(createEndpointSnapshotDto(server))
                .setRule(createRuleSnapshotDto(complianceRule));

        // Only writeValueAsString throws the checked JsonProcessingException. It is rethrown as an
        // IllegalStateException with the cause kept, so callers need not handle a checked
        // exception.
        try {
            snapshot.setContent(objectMapper.writeValueAsString(snapshotDto));

            // These plain properties repeat values that are already inside the JSON content, so
            // they are readable without parsing it.
            snapshot.setRuleName(complianceRule.getName());
            snapshot.setServerHostName(server.getHostName());
            snapshot.setServerIps(server.getIps());
            snapshot.setServerName(server.getName());
            snapshot.setManagementToolName(complianceRule.getToolName());

            // Without an agent package, the management service name, revision and tool version
            // stay unset. The package's agent is read without a null check, so a package must have
            // one.
            if (complianceRule.getAgentPackage() != null) {
                snapshot.setManagementServiceName(complianceRule.getAgentPackage().getName());
                snapshot.setManagementServiceRevision(complianceRule.getAgentPackage().getRevision());
                snapshot.setManagementToolVersion(complianceRule.getAgentPackage().getAgent().getVersion());
            }

            return snapshot;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to create a snapshot for a compliance exception due to serialization error", e);
        }
    }

    /**
     * Returns null for a null server, so a null agent package backend becomes a null backend entry
     * instead of failing.
     */
    private EndpointSnapshotDto createEndpointSnapshotDto(EndpointServer server) {
        EndpointSnapshotDto result = null;

        if (server != null) {
            result = new EndpointSnapshotDto();
            // Copies properties by name from the server onto the DTO.
            BeanCopy.beans(server, result).copy();
        }

        return result;
    }

    private RuleSnapshotDto createRuleSnapshotDto(ComplianceRule complianceRule) {
        RuleSnapshotDto ruleSnapshotDto = new RuleSnapshotDto();

        // Matching properties are copied first. Owner, smart group, create time, condition,
        // severity and management service are then set explicitly, replacing whatever the bulk
        // copy put there.
        BeanCopy.beans(complianceRule, ruleSnapshotDto).copy();

        UserSnapshotDto userSnapshotDto = new UserSnapshotDto();

        // The owner must be non-null, because getUsername is called on it on the next step.
        BeanCopy.beans(complianceRule.getOwner(), userSnapshotDto).copy();
        // The owner's "username" property does not match the DTO's "userName", so it is set explicitly
        BeanUtil.setProperty(userSnapshotDto, "userName", complianceRule.getOwner().getUsername());

        ruleSnapshotDto.setOwner(userSnapshotDto);

        SmartGroupSnapshotDto smartGroupSnapshotDto = new SmartGroupSnapshotDto();

        // The rule's filter is what the snapshot records as its smart group.
        BeanCopy.beans(complianceRule.getFilter(), smartGroupSnapshotDto).copy();
        ruleSnapshotDto.setSmartGroup(smartGroupSnapshotDto);

        // createTime takes the getTime() value of the rule's modify date, which must be non-null.
        ruleSnapshotDto.setCreateTime(complianceRule.getModifyDate().getTime());
        ruleSnapshotDto.setCondition(convertCondition(complianceRule.getCondition()));
        ruleSnapshotDto.setSeverity(convertSeverity(complianceRule.getSeverity()));

        AgentPackage agentPackage = complianceRule.getAgentPackage();

        if (agentPackage != null) {
            ManagementServiceSnapshotDto managementServiceSnapshotDto = new ManagementServiceSnapshotDto();

            // The management service is built in layers: first the package properties, then the
            // agent as the management tool, then the converted type, and finally the backend
            // server copied as an endpoint.
            BeanCopy.beans(complianceRule.getAgentPackage(), managementServiceSnapshotDto).copy();

            ManagementToolSnapshotDto managementToolSnapshotDto = new ManagementToolSnapshotDto();

            BeanCopy.beans(complianceRule.getAgentPackage().getAgent(), managementToolSnapshotDto).copy();
            managementServiceSnapshotDto.setManagementTool(managementToolSnapshotDto);
            managementServiceSnapshotDto.setType(convertManagementServiceType(complianceRule.getAgentPackage().getType()));
            managementServiceSnapshotDto.setBackend(createEndpointSnapshotDto(complianceRule.getAgentPackage().getBackend()));

            ruleSnapshotDto.setManagementService(managementServiceSnapshotDto);
        }

        return ruleSnapshotDto;
    }

    /**
     * Maps constant by constant rather than by name, so a ComplianceCondition value with no case
     * here fails with IllegalStateException. A null condition maps to null.
     */
    private ComplianceConditionSnapshotDto convertCondition(ComplianceCondition condition) {
        ComplianceConditionSnapshotDto result = null;

        if (condition != null) {
            switch (condition) {
                case SHOULD_EXIST:
                    result = ComplianceConditionSnapshotDto.SHOULD_EXIST;
                    break;
                case SHOULD_NOT_EXIST:
                    result = ComplianceConditionSnapshotDto.SHOULD_NOT_EXIST;
                    break;
                default:
                    throw new IllegalStateException("Failed to convert condition " + condition + " towards saving a compliance exception snapshot.");
            }
        }

        return result;
    }

    /**
     * Same scheme as convertCondition: for example, MEDIUM becomes
     * ComplianceSeveritySnapshotDto.MEDIUM, null stays null, and any unlisted severity throws.
     */
    private ComplianceSeveritySnapshotDto convertSeverity(ComplianceSeverity severity) {
        ComplianceSeveritySnapshotDto result = null;

        if (severity != null) {
            switch (severity) {
                case LOW:
                    result = ComplianceSeveritySnapshotDto.LOW;
                    break;
                case MEDIUM:
                    result = ComplianceSeveritySnapshotDto.MEDIUM;
                    break;
                case HIGH:
                    result = ComplianceSeveritySnapshotDto.HIGH;
                    break;
                default:
                    throw new IllegalStateException("Failed to convert severity " + severity + " towards saving a compliance exception snapshot.");
            }
        }

        return result;
    }

    /**
     * AGENT_LESS and AGENT_FULL map to the same-named snapshot types, null stays null, and any
     * other package type throws.
     */
    private ManagementServiceSnapshotDto.Type convertManagementServiceType(AgentPackage.Type type) {
        ManagementServiceSnapshotDto.Type result = null;

        if (type != null) {
            switch (type) {
                case AGENT_LESS:
                    result = ManagementServiceSnapshotDto.Type.AGENT_LESS;
                    break;
                case AGENT_FULL:
                    result = ManagementServiceSnapshotDto.Type.AGENT_FULL;
                    break;
                default:
                    throw new IllegalStateException("Failed to convert management service type " + type + " towards saving a compliance exception snapshot.");
            }
        }

        return result;
    }
}
