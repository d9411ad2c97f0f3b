package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.AppliedFor;
import com.branovia.management.compliance.rules.entities.ComplianceCondition;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import org.springframework.stereotype.Component;

/**
 * Finds {@link EndpointServer}s which have the package and agent name specified by compliance rule and the Agent has
 * ALERTED as health status and in addition has ON power state. Creates {@link ComplianceException}s which are of type
 * {@link ComplianceExceptionType#TOOL_HEALTH_WARNING} and are related to rule with condition
 * {@link ComplianceCondition#SHOULD_EXIST}
 *
 */
@Component
public class ToolHealthWarningEvaluator extends GeneralComplianceEvaluator {

    /**
     * The package full name fills the first placeholder and the agent name the second. The format
     * arguments must keep that order.
     */
    public static final String QUERY_TEMPLATE = "{\"$and\":[{\"powerState\":\"ON\"},{\"packageName\":\"%s\"},{\"helthStatus\":\"ALERTED\"},{\"agentName\":\"%s\"}]}";

    @Override
    protected boolean acceptRule(ComplianceRule rule) {
        return rule.getCondition() == ComplianceCondition.SHOULD_EXIST && rule.getAppliedFor() == AppliedFor.SERVICE;
    }

    @Override
    protected String getQuery(ComplianceRule rule) {
        // Both the agent package and its agent are dereferenced, so a rule must have both.
        return String.format(QUERY_TEMPLATE, rule.getAgentPackage().getFullName(), rule.getAgentPackage().getAgent()
                .getName());
    }

    @Override
    protected ComplianceExceptionType getType() {
        // The type is shared with ToolHealthWarningBackendEvaluator, so exceptions from either
        // evaluator look alike.
        return ComplianceExceptionType.TOOL_HEALTH_WARNING;
    }
}
