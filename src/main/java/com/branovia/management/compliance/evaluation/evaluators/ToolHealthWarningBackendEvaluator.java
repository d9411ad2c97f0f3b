package com.branovia.management.compliance.evaluation.evaluators;

import com.branovia.management.compliance.exceptions.entities.ComplianceExceptionType;
import com.branovia.management.compliance.rules.entities.ComplianceRule;

import org.springframework.stereotype.Component;

/**
 * Evaluates the Tool health warning for related compliance rule, by searching the compliance query
 * against the discovered back-end agent status data, gather the relevant {@link EndpointServer}s and create exceptions
 * for them.
 *
 */
@Component
public class ToolHealthWarningBackendEvaluator extends GeneralBackendComplianceEvaluator {
    /**
     * This is fixed for every rule and selects discovery entries where the tool does not report
     * OK.
     */
    private static final String AGENT_STATUS_QUERY = "{\"isToolOk\":false}}";

    @Override
    protected String getBackendQuery(ComplianceRule rule) {
        return AGENT_STATUS_QUERY;
    }

    @Override
    protected ComplianceExceptionType getType() {
        // The type is shared with ToolHealthWarningEvaluator, so both evaluators produce
        // TOOL_HEALTH_WARNING exceptions.
        return ComplianceExceptionType.TOOL_HEALTH_WARNING;
    }

}
