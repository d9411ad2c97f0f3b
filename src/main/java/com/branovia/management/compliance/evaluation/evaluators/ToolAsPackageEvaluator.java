package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import org.springframework.stereotype.Component;

/**
 * Finds {@link EndpointServer}s which support name and version specified by compliance rule and the endpoint is
 * registered as package. Creates {@link ComplianceException}s which are of type
 * {@link ComplianceExceptionType#TOOL_AS_PACKAGE} and are related to rule with condition
 * {@link ComplianceCondition#SHOULD_EXIST}
 *
 */
@Component
public class ToolAsPackageEvaluator extends GeneralComplianceEvaluator {

    /**
     * Selects powered-on endpoints with the rule's agent name and version whose installation
     * status is PACKAGE. The name fills the first placeholder and the version the second.
     */
    public static final String QUERY_TEMPLATE = "{\"$and\":[{\"powerState\":\"ON\"},{\"agentName\":\"%s\"},{\"agentVersion\":\"%s\"},{\"installationStatus\":\"PACKAGE\"}]}";

    @Override
    protected boolean acceptRule(ComplianceRule rule) {
        // Only SHOULD_EXIST rules of a management service are evaluated; other conditions, and
        // rules applied to a whole tool (which have no package), give an empty result.
        return rule.getCondition() == ComplianceCondition.SHOULD_EXIST && rule.getAppliedFor() == AppliedFor.SERVICE;
    }

    @Override
    protected String getQuery(ComplianceRule rule) {
        // Both the agent package and its agent are dereferenced, so a rule must have both.
        Agent agent = rule.getAgentPackage().getAgent();
        return String.format(QUERY_TEMPLATE, agent.getName(), agent.getVersion());
    }

    @Override
    protected ComplianceExceptionType getType() {
        return ComplianceExceptionType.TOOL_AS_PACKAGE;
    }

}
